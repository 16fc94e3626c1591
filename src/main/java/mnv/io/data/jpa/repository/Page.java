package mnv.io.data.jpa.repository;

import java.util.List;

/**
 * One page of rows, the total row count, and the request that produced it.
 */
public record Page<T>(List<T> content, long total, PageRequest pageRequest) {

    public static <T> Page<T> of(List<T> content, long total, PageRequest pageRequest) {
        return new Page<>(content, total, pageRequest);
    }
}
