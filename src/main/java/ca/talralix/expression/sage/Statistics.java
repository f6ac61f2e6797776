package ca.talralix.expression.sage;

/**
 * Significance tests for the count of one SAGE tag in two libraries: x tags of nX in library X
 * against y tags of nY in library Y. Each gives a two-sided p-value (the chance of a difference
 * at least this large if the tag is expressed alike in both), so a small value means differential
 * expression. A library with no tags gives NaN.
 */
public class Statistics {

    /** Pearson's chi-squared test of the 2x2 table, without continuity correction. */
    public static final int CHI_SQUARED = 1;
    /** The G-test (log-likelihood ratio) of the 2x2 table. */
    public static final int G_TEST = 2;
    /** Fisher's exact test; tables as likely as the observed one or less count towards p. */
    public static final int FISHER_EXACT = 3;
    /**
     * Audic and Claverie (1997): p(y|x) = (nY/nX)^y (x+y)! / (x! y! (1+nY/nX)^(x+y+1)); p is twice
     * the smaller tail of that distribution at y, at most 1 (the contours of AudicClaverieContours
     * use the same two-sided levels).
     */
    public static final int AUDIC_CLAVERIE = 4;

    private Statistics() {}

    /**
     * The test id for a test's name: "Chi-Squared Test", "G-Test", "Fisher's Exact Test" or
     * "Audic-Claverie" (letter case, spaces and punctuation do not matter; a name may be shortened
     * to "chi", "G", "Fisher" or "Audic").
     */
    public static int getStatisticID(String name) {
        String n = name.toLowerCase().replaceAll("[^a-z]", "");
        if (n.startsWith("chi"))
            return CHI_SQUARED;
        if (n.equals("g") || n.equals("gtest"))
            return G_TEST;
        if (n.startsWith("fisher"))
            return FISHER_EXACT;
        if (n.startsWith("audic"))
            return AUDIC_CLAVERIE;
        throw new IllegalArgumentException("Unknown statistical test '" + name + "'.");
    }

    /**
     * The p-value of the test with the given id for x of nX tags against y of nY tags.
     */
    public static double calculateAlpha(int x, int y, int nX, int nY, int type) {
        if (nX <= 0 || nY <= 0)
            return Double.NaN;
        switch (type) {
            case CHI_SQUARED:
                return chiSquaredP(x, y, nX, nY);
            case G_TEST:
                return gTestP(x, y, nX, nY);
            case FISHER_EXACT:
                return fisherP(x, y, nX, nY);
            case AUDIC_CLAVERIE:
                return audicClaverieP(x, y, nX, nY);
            default:
                throw new IllegalArgumentException("Unknown statistical test id " + type + ".");
        }
    }

    // ---- 2x2 table tests: rows = libraries, columns = this tag / other tags ----

    private static double chiSquaredP(int x, int y, int nX, int nY) {
        double a = x, b = nX - x, c = y, d = nY - y, n = nX + (double) nY;
        double t = a + c, o = b + d;
        if (t == 0 || o == 0)
            return 1.0;
        double diff = a * d - b * c;
        double chi2 = n * diff * diff / (nX * (double) nY * t * o);
        return chiSquared1P(chi2);
    }

    private static double gTestP(int x, int y, int nX, int nY) {
        double n = nX + (double) nY, t = x + (double) y, o = n - t;
        if (t == 0 || o == 0)
            return 1.0;
        double g = 2 * (term(x, nX * t / n) + term(nX - x, nX * o / n)
                        + term(y, nY * t / n) + term(nY - y, nY * o / n));
        return chiSquared1P(Math.max(0, g));
    }

    private static double term(double observed, double expected) {
        return observed == 0 ? 0 : observed * Math.log(observed / expected);
    }

    private static double fisherP(int x, int y, int nX, int nY) {
        int t = x + y, n = nX + nY;
        int lo = Math.max(0, t - nY), hi = Math.min(t, nX);
        double base = logHypergeometric(x, t, nX, n);
        double sum = 0;
        for (int a = lo; a <= hi; a++) {
            double l = logHypergeometric(a, t, nX, n);
            // a relative tolerance keeps tables exactly as likely as the observed one
            if (l <= base + 1e-7 * Math.abs(base) + 1e-12)
                sum += Math.exp(l - base);
        }
        return Math.min(1.0, Math.exp(base) * sum);
    }

    /** log P(a of the t tags fall in library X of size nX, of n tags in all). */
    private static double logHypergeometric(int a, int t, int nX, int n) {
        return logChoose(t, a) + logChoose(n - t, nX - a) - logChoose(n, nX);
    }

    private static double logChoose(int n, int k) {
        return lnGamma(n + 1.0) - lnGamma(k + 1.0) - lnGamma(n - k + 1.0);
    }

    // ---- Audic-Claverie ----

    private static double audicClaverieP(int x, int y, int nX, int nY) {
        double r = nY / (double) nX;
        double q = r / (1 + r);
        double logPy = y * Math.log(r) + logChoose(x + y, y) - (x + y + 1) * Math.log1p(r);
        double py = Math.exp(logPy);
        // Sum the tail on the side of y away from the mode, where terms fall off, relative to p(y).
        int mode = (int) Math.floor(x * r);
        double lower, upper;
        if (y >= mode) {
            double s = 1, t = 1;
            for (int k = y; t > 1e-17 * s; k++) {
                t *= q * (x + k + 1) / (k + 1.0);
                s += t;
            }
            upper = Math.exp(logPy + Math.log(s));
            lower = 1 - upper + py;
        } else {
            double s = 1, t = 1;
            for (int k = y; k > 0 && t > 1e-17 * s; k--) {
                t *= k / (q * (x + k));
                s += t;
            }
            lower = Math.exp(logPy + Math.log(s));
            upper = 1 - lower + py;
        }
        return Math.min(1.0, 2 * Math.min(lower, upper));
    }

    // ---- distributions ----

    /** Upper tail of the chi-squared distribution with one degree of freedom. */
    private static double chiSquared1P(double chi2) {
        return gammaQ(0.5, chi2 / 2);
    }

    /** Regularized upper incomplete gamma function Q(a, z). */
    private static double gammaQ(double a, double z) {
        if (z <= 0)
            return 1.0;
        double lead = -z + a * Math.log(z) - lnGamma(a);
        if (z < a + 1) {
            // series for P(a, z)
            double sum = 1 / a, del = sum, ap = a;
            for (int i = 0; i < 1000 && Math.abs(del) > Math.abs(sum) * 1e-16; i++) {
                ap++;
                del *= z / ap;
                sum += del;
            }
            return 1 - sum * Math.exp(lead);
        }
        // continued fraction for Q(a, z) (modified Lentz)
        double tiny = 1e-300;
        double b = z + 1 - a, c = 1 / tiny, d = 1 / b, h = d;
        for (int i = 1; i < 1000; i++) {
            double an = -i * (i - a);
            b += 2;
            d = an * d + b;
            if (Math.abs(d) < tiny)
                d = tiny;
            c = b + an / c;
            if (Math.abs(c) < tiny)
                c = tiny;
            d = 1 / d;
            double del = d * c;
            h *= del;
            if (Math.abs(del - 1) < 1e-16)
                break;
        }
        return Math.exp(lead) * h;
    }

    private static final double[] LANCZOS = {
        0.99999999999980993, 676.5203681218851, -1259.1392167224028, 771.32342877765313,
        -176.61502916214059, 12.507343278686905, -0.13857109526572012,
        9.9843695780195716e-6, 1.5056327351493116e-7 };

    /** log Gamma(z) for z > 0 (Lanczos approximation, g = 7). */
    private static double lnGamma(double z) {
        if (z < 0.5)
            return Math.log(Math.PI / Math.sin(Math.PI * z)) - lnGamma(1 - z);
        z -= 1;
        double a = LANCZOS[0], t = z + 7.5;
        for (int i = 1; i < 9; i++)
            a += LANCZOS[i] / (z + i);
        return 0.5 * Math.log(2 * Math.PI) + (z + 0.5) * Math.log(t) - t + Math.log(a);
    }
}
