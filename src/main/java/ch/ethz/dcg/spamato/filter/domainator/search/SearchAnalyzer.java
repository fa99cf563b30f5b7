/*
 * Turns a SearchResult into a spam score from -1 to 1. It reads seven features: three hit-count
 * ratios and four raw counts. Each feature goes through two piecewise-linear curves, one for spam
 * evidence and one for ham evidence. Each side's weighted curve values are summed and divided by
 * that side's total weight, which puts both sides in 0 to 1. The two sides are then scaled by the
 * aggressiveness from the Domainator configuration and subtracted. Curves and weights sit in
 * static fields that every constructor call rebuilds.
 */
package ch.ethz.dcg.spamato.filter.domainator.search;

import ch.ethz.dcg.spamato.filter.domainator.DomainAnalyzer;
import ch.ethz.dcg.spamato.filter.domainator.DomainResult;
import ch.ethz.dcg.spamato.filter.domainator.Domainator;

public class SearchAnalyzer implements DomainAnalyzer {

    public static final double DEFAULT_FACTOR = 1;

    /**
     * X points for raw hit counts: 0, then the powers of two up to 2^23, 25 points in all. Larger
     * counts get the curve's last value.
     */
    private static final double[] DEFAULT_INT_INTERVALS = { 0, 1, 2, 4, 8, 16,
            32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608 };

    /**
     * X points for hit-count ratios from 0 to 1. It has the same 25 points as the integer scale,
     * so the 25-entry score tables fit either one. A ratio above 1 gets the last value.
     */
    private static final double[] DEFAULT_DOUBLE_INTERVALS = { 0, 0.00697640593516966,
            0.0148817095285734, 0.0238395920664625, 0.0339902028070258,
            0.0454923516653787, 0.0585259938511656, 0.0732950453318165,
            0.0900305731703805, 0.108994410651906, 0.130483253758307,
            0.154833303082522, 0.182425523806356, 0.213691606036248,
            0.24912071874851, 0.289267163011939, 0.334759044225178,
            0.386308099049059, 0.444720830779798, 0.510911127379891,
            0.585914559580321, 0.670904582752942, 0.76721089603711,
            0.876340245955634, 1 };

    /**
     * Spam-side curve for the ratio of spam hits to domain hits. It stays 0 up to a ratio of about
     * 0.11, then climbs to 1 at ratio 1.
     */
    private static double[] domSpamScoresPos = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0.0295489891135303, 0.0544323483670296, 0.0793157076205288,
            0.136858475894246, 0.191290824261275, 0.258164852255054,
            0.349922239502333, 0.427682737169518, 0.505443234836703,
            0.598755832037325, 0.687402799377916, 0.785381026438569,
            0.895800933125972, 0.976671850699845, 1 };

    private static double[] domBlScoresPos = { 0, 0, 0, 0.0354938271604938,
            0.0709876543209877, 0.146604938271605, 0.199074074074074,
            0.246913580246914, 0.296296296296296, 0.342592592592593,
            0.410493827160494, 0.469135802469136, 0.527777777777778,
            0.563271604938272, 0.611111111111111, 0.649691358024691,
            0.722222222222222, 0.760802469135803, 0.811728395061728,
            0.854938271604938, 0.867283950617284, 0.905864197530864,
            0.964506172839506, 0.981481481481482, 1 };

    private static double[] domSpamBlScoresPos = { 0, 0, 0,
            0.0461783439490446, 0.0987261146496815, 0.17515923566879,
            0.234076433121019, 0.296178343949045, 0.355095541401274,
            0.404458598726115, 0.463375796178344, 0.512738853503185,
            0.576433121019108, 0.614649681528662, 0.671974522292994,
            0.71656050955414, 0.788216560509554, 0.81687898089172,
            0.859872611464968, 0.89968152866242, 0.907643312101911,
            0.941082802547771, 0.993630573248408, 0.998407643312102, 1 };

    /**
     * Two-point curves: a count of 0 gives the first value, a count of 1 or more gives the second.
     * Blending happens only inside (0,1], which integer counts never hit.
     */
    private static double[] relatedScorePos = { 1, 0 };

    private static double[] relatedIntervalPos = { 0, 1 };

    /**
     * Constant 1, so on the spam side every known www-link count adds the full weight.
     */
    private static double[] wwwLinkScorePos = { 1, 1};

    private static double[] wwwLinkIntervalPos = { 0, 1 };
    
    /**
     * Spam-side curve for site hits: 1 for 0 or 1 hits, falling to 0 from 128 hits upward.
     */
    private static double[] siteScorePos = { 1, 1, 0.54380664652568,
            0.308157099697885, 0.225075528700906, 0.140483383685801,
            0.0906344410876133, 0.0589123867069486, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0 };

    private static double[] domainScorePos = { 1, 1, 0.947058823529412,
            0.911764705882353, 0.552941176470588, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Ham-side ratio curves fall as the ratio grows, so a zero ratio counts fully as genuine.
     */
    private static double[] domSpamScoresNeg = { 1, 0.768143261074458,
            0.50612629594722, 0.30631479736098, 0.17813383600377,
            0.10933081998115, 0.0499528746465598, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private static double[] domBlScoresNeg = { 1, 0.282871972318339, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private static double[] domSpamBlScoresNeg = { 1, 0.123519458544839, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Ham-side curve for plain domain hits: 0 for up to 8 hits, rising to 1 at 131072 hits and
     * above.
     */
    private static double[] domainScoreNeg = { 0, 0, 0, 0, 0,
            0.233169129720854, 0.464696223316913, 0.656814449917898,
            0.804597701149425, 0.883415435139573, 0.929392446633826,
            0.962233169129721, 0.975369458128079, 0.978653530377668,
            0.986863711001642, 0.993431855500821, 0.993431855500821,
            0.998357963875205, 1, 1, 1, 1, 1, 1, 1 };

    private static double[] relatedScoreNeg = { 0, 1 };

    private static double[] relatedIntervalNeg = { 0, 1 };

    private static double[] linkWWWScoreNeg = { 0, 0, 0, 0.115044247787611,
            0.238938053097345, 0.424778761061947, 0.486725663716814,
            0.575221238938053, 0.63716814159292, 0.79646017699115,
            0.858407079646018, 0.893805309734513, 0.929203539823009,
            0.929203539823009, 0.964601769911504, 0.973451327433628,
            0.982300884955752, 0.991150442477876, 0.991150442477876,
            0.991150442477876, 1, 1, 1, 1, 1 };

    private static double[] siteScoreNeg = { 0, 0, 0, 0, 0, 0, 0, 0,
            0.242424242424242, 0.515151515151515, 0.666666666666667,
            0.848484848484849, 0.878787878787879, 0.878787878787879,
            0.939393939393939, 0.939393939393939, 0.96969696969697, 1, 1, 1, 1,
            1, 1, 1, 1 };

    /**
     * Shared by all instances. Entry i pairs with entry i of the values array built in
     * analyzeDomain and with entry i of the matching weight array.
     */
    private static Data[] positiveData = null;

    private static Data[] negativeData = null;

    /**
     * Spam-side weights in feature order. They sum to 326, the divisor for posScore.
     */
    private static double[] posWeights = null;

    /**
     * Ham-side weights in feature order. They sum to 214, the divisor for negScore.
     */
    private static double[] negWeights = null;

    private Domainator domainator = null;

    /**
     * Used only when no Domainator is set; otherwise the configured value is read instead.
     */
    private double internalAggressivness = 0.5;

    public SearchAnalyzer(Domainator domainator) {
        init();
        this.domainator = domainator;
    }

    private void init() {
        posWeights = new double[] { 60, 100, 150, 4, 4, 4, 4 };

        negWeights = new double[] { 10, 10, 10, 80, 80, 20, 4 };
        // Data.getScore reads yValues[i] and yValues[i+1] for the bracket it finds in xValues, so
        // each score table must be as long as its interval table.
        positiveData = new Data[] {
                new Data(DEFAULT_DOUBLE_INTERVALS, domSpamScoresPos),
                new Data(DEFAULT_DOUBLE_INTERVALS, domBlScoresPos),
                new Data(DEFAULT_DOUBLE_INTERVALS, domSpamBlScoresPos),
                new Data(relatedIntervalPos, relatedScorePos),
                new Data(wwwLinkIntervalPos, wwwLinkScorePos),
                new Data(DEFAULT_INT_INTERVALS, siteScorePos),
                new Data(DEFAULT_INT_INTERVALS, domainScorePos) };
        for (int i = 0; i < positiveData.length; i++) {
            if (positiveData[i] != null) {
                // Replaces the default factor of 1 with this feature's weight, so getScore already
                // returns a weighted value.
                positiveData[i].setWeight(posWeights[i]);
            }
        }

        negativeData = new Data[] {
                new Data(DEFAULT_DOUBLE_INTERVALS, domSpamScoresNeg),
                new Data(DEFAULT_DOUBLE_INTERVALS, domBlScoresNeg),
                new Data(DEFAULT_DOUBLE_INTERVALS, domSpamBlScoresNeg),
                new Data(relatedIntervalNeg, relatedScoreNeg),
                new Data(DEFAULT_INT_INTERVALS, linkWWWScoreNeg),
                new Data(DEFAULT_INT_INTERVALS, siteScoreNeg),
                new Data(DEFAULT_INT_INTERVALS, domainScoreNeg) };
        for (int i = 0; i < negativeData.length; i++) {
            if (negativeData[i] != null) {
                negativeData[i].setWeight(negWeights[i]);
            }
        }
    }

    public double analyzeDomain(final DomainResult domainResult) {
        double posScore = 0;
        double negScore = 0;

        if (domainResult instanceof SearchResult) {
            final SearchResult searchRes = (SearchResult) domainResult;
            // With no domain, related, site or www-link hits there is nothing to judge, so the
            // result is exactly 0 whatever the aggressiveness.
            if (noHits(searchRes)) {
                return DomainResult.RESULT_NEUTRAL;
            }
            // The order must match positiveData and negativeData: the three ratios, then the
            // related, www-link, site and domain counts. Unknown entries are -1 and score 0.
            double[] values = new double[] { searchRes.getDomainSpamRelation(),
                    searchRes.getDomainBlacklistRelation(),
                    searchRes.getDomainSpamBlacklistRelation(),
                    searchRes.getIntResult(SearchResult.Types.RELATED),
                    searchRes.getIntResult(SearchResult.Types.WWW_LINK),
                    searchRes.getIntResult(SearchResult.Types.SITE),
                    searchRes.getIntResult(SearchResult.Types.DOMAIN) };
            if (positiveData != null) {
                for (int i = 0; i < positiveData.length; i++) {
                    if (positiveData[i] != null) {
                        posScore += positiveData[i].getScore(values[i]);
                    }
                }
            }
            if (negativeData != null) {
                for (int i = 0; i < negativeData.length; i++) {
                    if (negativeData[i] != null) {
                        negScore += negativeData[i].getScore(values[i]);
                    }
                }
            }
        }
        
        // Each curve value lies between 0 and 1, so dividing by the summed weights keeps each side
        // in 0 to 1. A non-SearchResult leaves both sides at 0 and returns 0.
        posScore /= getTotalWeight(posWeights);
        negScore /= getTotalWeight(negWeights);

        // adapting sensitivity
        final double aggr = this.getAggressivness() * Domainator.MAX_AGGRESSIVNESS;
        // Divides by the larger of aggr and 1-aggr so that the stronger side keeps a multiplier of
        // 1. Configured 0.5 gives aggr 0.45 and factor 0.55, so the spam side is multiplied by
        // about 0.818 and the ham side by 1. Configured 1 gives aggr 0.9, so the spam side is
        // multiplied by 1 and the ham side by about 0.111. Configured 0 gives aggr 0, which zeroes
        // the spam side.
        double factor = aggr < 0.5 ? 1-aggr : aggr;
        posScore *= aggr / factor;
        negScore *= (1 - aggr) / factor;
        
        // For an aggressiveness from 0 to 1, both scaled sides stay in 0 to 1, so the difference
        // stays in -1 to 1.
        return posScore - negScore;
    }

    private boolean noHits(final SearchResult searchRes) {
        return searchRes.getIntResult(SearchResult.Types.DOMAIN) <= 0
                && searchRes.getIntResult(SearchResult.Types.RELATED) <= 0
                && searchRes.getIntResult(SearchResult.Types.SITE) <= 0
                && searchRes.getIntResult(SearchResult.Types.WWW_LINK) <= 0;
    }

    private double getScore(double value, final Data data) {
        return data.getScore(value);
    }

    private double getTotalWeight(final double[] weights) {
        double res = 0;
        for (int i = 0; i < weights.length; i++) {
            res += weights[i];
        }
        return res;
    }
    
    public double getAggressivness() {
        if (this.domainator != null) {
            // Parses the configured string on every call instead of keeping a copy.
            return new Double(this.domainator.getConfig().get(Domainator.AGGRESSIVNESS)).doubleValue();
        }
        return this.internalAggressivness;
    }

    public void setAggressivness(final double aggressivness) {
        this.internalAggressivness = aggressivness;
    }
    
    /**
     * Piecewise-linear curve through the points (xValues[i], yValues[i]), multiplied by factor.
     * init sets factor to the feature's weight.
     */
    private class Data {
        private double factor = DEFAULT_FACTOR;

        private double[] xValues = null;

        private double[] yValues = null;

        public Data(final double weight, final double[] xValues,
                final double[] yValues) {
            this.factor = weight;
            this.xValues = xValues;
            this.yValues = yValues;
        }

        public Data(final double[] xValues, final double[] yValues) {
            this(DEFAULT_FACTOR, xValues, yValues);
        }

        public double getScore(final double value) {
            double score = 0;

            boolean found = false;

            // -1 is RESULT_UNKNOWN from SearchResult, so a missing count or ratio adds nothing.
            if (value == -1) {
                return 0;
            }

            // Values above the last x take the last y, and values at or below the first x take the
            // first y. The interpolation below only sees values strictly inside the range.
            if (value > this.xValues[this.xValues.length - 1]) {
                return this.factor * this.yValues[this.yValues.length - 1];
            }
            if (value <= this.xValues[0]) {
                return this.factor * this.yValues[0];
            }

            double left = this.xValues[0];
            double right = this.xValues[1];

            int i = 0;
            // Linear scan for the interval (left, right] that holds value. With ascending xValues,
            // the checks above ensure one is found before i reaches the last point.
            while (i < this.xValues.length - 1 && !found) {
                if (left < value && value <= right) {
                    found = true;
                } else {
                    left = this.xValues[++i];
                    right = this.xValues[i + 1];
                }
            }

            if (found) {
                // neighboring points on curve
                final double leftVal = this.yValues[i];
                final double rightVal = this.yValues[i + 1];

                // delta between neighboring points
                final double dx = right - left;
                final double dy = rightVal - leftVal;

                // Example: siteScorePos at 3 hits lies in (2,4]. The slope is (0.308 - 0.544) / 2
                // = -0.118, so the score is 0.544 - 0.118 = 0.426, and the weight 4 makes it about
                // 1.70.
                score = leftVal + (dy / dx) * (value - left);
                score *= this.factor;
            }

            return score;

        }

        public void setWeight(double weight) {
            this.factor = weight;
        }
    }
}
