// Stands in for imglib2-realtransform's AffineTransform3D: a 3-D affine transform, a 3x4 matrix.
package net.imglib2.realtransform;

public class AffineTransform3D {

    /** Row-packed 3x4 matrix; identity when made. */
    private final double[] a = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0 };

    /** Sets the 12 values of the matrix, row-packed. */
    public void set(final double... values) {
        System.arraycopy(values, 0, a, 0, 12);
    }

    public void set(final AffineTransform3D t) {
        set(t.a);
    }

    public double[] getRowPackedCopy() {
        return a.clone();
    }

    public AffineTransform3D copy() {
        final AffineTransform3D t = new AffineTransform3D();
        t.set(this);
        return t;
    }

    /** this = this · t, so t is applied first. */
    public AffineTransform3D concatenate(final AffineTransform3D t) {
        final double[] b = t.a;
        final double[] c = new double[12];
        for (int r = 0; r < 3; ++r)
            for (int col = 0; col < 4; ++col) {
                double sum = col == 3 ? a[4 * r + 3] : 0;
                for (int k = 0; k < 3; ++k)
                    sum += a[4 * r + k] * b[4 * k + col];
                c[4 * r + col] = sum;
            }
        set(c);
        return this;
    }

    /**
     * In this stub, each call builds a new transform from the matrix as it is at that moment, so
     * later changes to this transform do not reach it. In imglib2, inverse() instead returns the
     * single inverse object that the transform holds and keeps in step with every change to it.
     */
    public AffineTransform3D inverse() {
        final double m00 = a[0], m01 = a[1], m02 = a[2];
        final double m10 = a[4], m11 = a[5], m12 = a[6];
        final double m20 = a[8], m21 = a[9], m22 = a[10];
        final double det = m00 * (m11 * m22 - m12 * m21)
                - m01 * (m10 * m22 - m12 * m20)
                + m02 * (m10 * m21 - m11 * m20);
        final double[] r = {
                (m11 * m22 - m12 * m21) / det, (m02 * m21 - m01 * m22) / det, (m01 * m12 - m02 * m11) / det, 0,
                (m12 * m20 - m10 * m22) / det, (m00 * m22 - m02 * m20) / det, (m02 * m10 - m00 * m12) / det, 0,
                (m10 * m21 - m11 * m20) / det, (m01 * m20 - m00 * m21) / det, (m00 * m11 - m01 * m10) / det, 0 };
        for (int row = 0; row < 3; ++row)
            r[4 * row + 3] = -(r[4 * row] * a[3] + r[4 * row + 1] * a[7] + r[4 * row + 2] * a[11]);
        final AffineTransform3D inv = new AffineTransform3D();
        inv.set(r);
        return inv;
    }

    /** source and target may be the same array. */
    public void apply(final double[] source, final double[] target) {
        final double x = source[0], y = source[1], z = source[2];
        for (int r = 0; r < 3; ++r)
            target[r] = a[4 * r] * x + a[4 * r + 1] * y + a[4 * r + 2] * z + a[4 * r + 3];
    }
}
