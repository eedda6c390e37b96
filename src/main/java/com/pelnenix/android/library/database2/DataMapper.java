package com.pelnenix.android.library.database2;

import java.util.List;

/**
 * Maps models to their raw form and back.
 */
public interface DataMapper<T, A, B> {

    B map(T model);

    T unmap(A rawData);

    List<T> unmapAsList(A rawData);
}
