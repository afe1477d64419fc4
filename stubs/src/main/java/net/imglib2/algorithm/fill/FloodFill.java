// Stands in for imglib2-algorithm's FloodFill: a flood fill with a queue, no recursion.
package net.imglib2.algorithm.fill;

import java.util.ArrayDeque;
import java.util.function.BiPredicate;

import net.imglib2.Localizable;
import net.imglib2.RandomAccess;
import net.imglib2.RandomAccessible;
import net.imglib2.algorithm.neighborhood.RectangleShape;
import net.imglib2.type.Type;

public class FloodFill {

    /**
     * Fills target with fillValue at the seed and at every pixel reached from it through the
     * shape's neighbourhood for which filter(source, target) holds. Only the first
     * source.numDimensions() coordinates of the seed are used.
     */
    public static <T, U extends Type<U>> void fill(
            final RandomAccessible<T> source,
            final RandomAccessible<U> target,
            final Localizable seed,
            final U fillValue,
            final RectangleShape shape,
            final BiPredicate<T, U> filter)
    {
        final int n = source.numDimensions();
        final int span = shape.getSpan();
        final int width = 2 * span + 1;
        int count = 1;
        for (int d = 0; d < n; ++d)
            count *= width;
        final RandomAccess<T> sourceRA = source.randomAccess();
        final RandomAccess<U> targetRA = target.randomAccess();
        final ArrayDeque<long[]> queue = new ArrayDeque<>();
        final long[] start = new long[n];
        for (int d = 0; d < n; ++d)
            start[d] = seed.getLongPosition(d);
        sourceRA.setPosition(start);
        targetRA.setPosition(start);
        if (!filter.test(sourceRA.get(), targetRA.get()))
            return;
        targetRA.get().set(fillValue);
        queue.add(start);
        final long[] q = new long[n];
        while (!queue.isEmpty()) {
            final long[] p = queue.poll();
            // i enumerates the offsets in [-span, span]^n; count / 2 is the centre
            for (int i = 0; i < count; ++i) {
                if (i == count / 2 && shape.isSkippingCenter())
                    continue;
                for (int d = 0, rest = i; d < n; ++d, rest /= width)
                    q[d] = p[d] + rest % width - span;
                sourceRA.setPosition(q);
                targetRA.setPosition(q);
                if (filter.test(sourceRA.get(), targetRA.get())) {
                    targetRA.get().set(fillValue);
                    queue.add(q.clone());
                }
            }
        }
    }
}
