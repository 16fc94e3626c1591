package mnv.io.data.jpa.repository;

/**
 * A page number counted from 0 and the page size.
 */
public record PageRequest(int page, int size) {

    public int offset() {
        return page * size;
    }
}
