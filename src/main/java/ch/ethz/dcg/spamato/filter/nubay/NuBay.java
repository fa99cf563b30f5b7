/*
 * Spam filter that scores a mail with three Bayesian formulas over the per-token spam
 * probabilities supplied by a shared Brain. checkMail tokenizes the mail once and passes the same
 * token array to the Graham, Robinson/Burton and Fisher/Robinson checks. Each check returns
 * UNKNOWN when it is disabled, the brain is not ready, or there are too few tokens; checkMail then
 * merges the three results into one verdict. Learning never runs on the checking thread:
 * reportMail, revokeMail and handlePostCheck queue LearnTasks on a worker that the constructor
 * starts and dispose stops. All thresholds come from the process-wide NuBayConfig.
 */
package ch.ethz.dcg.spamato.filter.nubay;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.Disposable;
import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.plugin.PluginContextImpl;
import ch.ethz.dcg.spamato.base.common.filter.AbstractSpamFilter;
import ch.ethz.dcg.spamato.base.common.filter.Decision;
import ch.ethz.dcg.spamato.base.common.filter.FilterProcessResult;
import ch.ethz.dcg.spamato.base.common.filter.FilterResult;
import ch.ethz.dcg.spamato.base.common.filter.PostChecker;
import ch.ethz.dcg.spamato.db.DBMain;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.filter.nubay.bayes.Brain;
import ch.ethz.dcg.spamato.filter.nubay.bayes.NuBayToken;
import ch.ethz.dcg.spamato.filter.nubay.bayes.NumberToken;
import ch.ethz.dcg.spamato.logging.LogFacility;
import ch.ethz.dcg.thread.BufferedTaskWorker;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Logger;

public class NuBay extends AbstractSpamFilter implements PostChecker, Disposable {    
	/**
	 * Multiplies by 100 and keeps two decimals, so a probability of 0.8765 is shown as 87.65%.
	 */
	private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("#0.00%");

	private Brain brain;
	private Logger logger;
	/**
	 * Runs queued LearnTasks one after another, away from the callers of checkMail and
	 * handlePostCheck.
	 */
	private BufferedTaskWorker updateWorker;
	private PluginContext context;
	private NuBayConfig config;

	public NuBay(PluginContext context, Configuration config, DBMain dbMain) {
		super(context);
		
		this.context = context;
        // createInstance returns the singleton, so only the first NuBay built in the process
        // decides which Configuration is used; later instances share it and ignore their own
        // argument.
        this.config = NuBayConfig.createInstance(config);
        
		logger = LogFacility.getLogger(context);
        
		// The config must exist before the brain is built, because the brain receives it.
		brain = new Brain(context, this.config, dbMain);

		// Started here, so learning requests can be queued as soon as the constructor returns.
		updateWorker = new BufferedTaskWorker();
		updateWorker.start();
	}
	
	
	/**
	 * is called when the filter is about to be removed.  you can close your db connections here.
	 */
	@Override
    public void dispose(){
		// The worker that runs LearnTasks is stopped first, and only then is the brain those tasks
		// call into closed.
		updateWorker.stopWorker();
		brain.close();
		
	}
	
	@Override
    public FilterResult checkMail(Mail mail, boolean isFirstCheck){
		// check DB for tokens
		
		NumberToken[] tokens = brain.getTokens(mail, false);

		// A null token array from the brain is reported as ERROR. None of the three checks runs in
		// that case.
		if (tokens == null){
			FilterResult filterResult = new FilterResult(getID(), getName(), FilterResult.ResultType.ERROR);
			filterResult.setComment("Error while tokenizing email!");
			return filterResult;
		}

		FilterResult resultPaulGraham = bayesPaulGrahamCheck(tokens);
		FilterResult resultRobinsonBurton = bayesRobinsonBurtonCheck(tokens);
		FilterResult resultFisherRobinson = bayesFisherRobinsonCheck(tokens);
		   
	    FilterResult filterResult;
	    // The result is UNKNOWN only when none of the three sub-results is REGULAR. As soon as one
	    // check produced a score, the verdict is decided by the next branch.
	    if (resultPaulGraham.getType() != FilterResult.ResultType.REGULAR && resultRobinsonBurton.getType() != FilterResult.ResultType.REGULAR && resultFisherRobinson.getType() != FilterResult.ResultType.REGULAR){
	        filterResult = new FilterResult(getID(), getName(), FilterResult.ResultType.UNKNOWN);
	    } else {
	        // The verdict is spam as soon as any single sub-result reports spam. For example,
	        // Graham at 0.95 combined with two ham results still gives 1.0.
	        filterResult = new FilterResult(getID(), getName(), (resultPaulGraham.isSpam() || resultRobinsonBurton.isSpam() || resultFisherRobinson.isSpam()?1.0:0.0));
	    }
	    filterResult.addSubFilterResult(resultPaulGraham);
	    filterResult.addSubFilterResult(resultRobinsonBurton);
	    filterResult.addSubFilterResult(resultFisherRobinson);

	    StringBuilder comment = new StringBuilder();
	    
	    // The HTML comment holds one paragraph per sub-filter, in the same order the sub-results
	    // were added.
	    comment.append(String.format("<p><b>%1$s:</b><br>%2$s</p>", resultPaulGraham.getName(), resultPaulGraham.getComment()));
	    comment.append(String.format("<p><b>%1$s:</b><br>%2$s</p>", resultRobinsonBurton.getName(), resultRobinsonBurton.getComment()));
	    comment.append(String.format("<p><b>%1$s:</b><br>%2$s</p>", resultFisherRobinson.getName(), resultFisherRobinson.getComment()));
	    
		filterResult.setComment(comment.toString());

		return filterResult;
	}
	
	/*
	 * Paul Graham formula:
	 * 
	 *           p1 * p2 * ... * pn
	 *   ---------------------------------------------------
	 *   p1 * p2 * ... * pn + (1-p1) * (1-p2) * ... * (1-pn)
	 */
	private FilterResult bayesPaulGrahamCheck(NumberToken[] tokens){
		// The suffixed ID and name keep the sub-results apart from each other and from the
		// combined result, which uses the plain getID.
		String id = getID() + "_pg";
		String name = getName() + " (PG)";
		
		// The gates run in a fixed order: disabled, then brain not ready, then too few tokens.
		// Only the first failing reason is reported.
		if (!config.isUseFilterPG()){
			FilterResult result = new FilterResult(id, name, FilterResult.ResultType.UNKNOWN);
			result.setComment("Filter is disabled");
			return result;
		}
		
		if (!brain.isReady()){
			FilterResult result = new FilterResult(id, name, FilterResult.ResultType.UNKNOWN);
			result.setComment("Filter is still learning");
			return result;
		}

		if (tokens.length < config.getMinTokensForDecision()){
			FilterResult result = new FilterResult(id, name, FilterResult.ResultType.UNKNOWN);
			result.setComment(String.format("Only %1$d of %2$d necessary tokens found", tokens.length, config.getMinTokensForDecision()));
			return result;
		}

		// choose only best tokens
		NumberToken[] bestTokens = new NumberToken[Math.min(config.getMaxTokensForDecisionPG(), tokens.length)];
		// Takes the first N tokens exactly as the brain ordered them, without re-sorting. N is the
		// smaller of the PG maximum (default 20) and the number of tokens.
		System.arraycopy(tokens, 0, bestTokens, 0, bestTokens.length);
		
		// calculate graham formula
		double pro = 1.0d;
		double contra = 1.0d;
		for (NumberToken token : bestTokens){
            pro *= token.getSpamProbability();
            contra *= (1 - token.getSpamProbability());
		}
        // Example with probabilities 0.9 and 0.2: pro is 0.18 and contra is 0.1 × 0.8 = 0.08. The
        // result is 0.18 / 0.26, about 0.69.
        double result = pro / (pro + contra);       
		
		// return results
		FilterResult filterResult = new FilterResult(id, name, result);
		
		StringBuilder comment = new StringBuilder();
		comment.append("Tokens used to calculate spam probability:<br>");
		
		for (NumberToken token : bestTokens){
			comment.append(token.getName());
			comment.append(" (").append(PERCENT_FORMAT.format(token.getSpamProbability())).append("), ");
			
		}
		if(comment.length() > 2){
			// The last ", " puts its comma at length − 2. Deleting that character drops the final
			// comma and keeps one trailing space.
			comment.deleteCharAt(comment.length() - 2);
		}
		filterResult.setComment(comment.toString());
		
		return filterResult;
	}

	/*
	 * Robinson/Burton formula:
	 * 
	 *   S = 1 - ((1-p1) * ... * (1-pn))^(1/n)
	 *   H = 1 - (p1 * ... * pn)^(1/n)
	 *   X = (1 + (S - H) / (S + H)) / 2
	 *
	 * tokens seen more than once are counted twice.
	 */
	private FilterResult bayesRobinsonBurtonCheck(NumberToken[] tokens){
		// Same three gates as the Graham check, but with RB-specific ID, name, switch and token
		// maximum (default 27).
		String id = getID() + "_rb";
		String name = getName() + " (RB)";
		
		if (!config.isUseFilterRB()){
			FilterResult result = new FilterResult(id, name, FilterResult.ResultType.UNKNOWN);
			result.setComment("Filter is disabled");
			return result;
		}
		
		if (!brain.isReady()){
			FilterResult result = new FilterResult(id, name, FilterResult.ResultType.UNKNOWN);
			result.setComment("Filter is still learning");
			return result;
		}

		if (tokens.length < config.getMinTokensForDecision()){
			FilterResult result = new FilterResult(id, name, FilterResult.ResultType.UNKNOWN);
			result.setComment(String.format("Only %1$d of %2$d necessary tokens found", tokens.length, config.getMinTokensForDecision()));
			return result;
		}


		// choose only best tokens
		NumberToken[] bestTokens = new NumberToken[Math.min(config.getMaxTokensForDecisionRB(), tokens.length)];
		// The slot count stays min(max, tokens.length). Tokens whose getNumber is above 1 take two
		// slots, so fewer distinct tokens fit. Example: with 10 tokens that all have number 2, the
		// 10 slots hold the first 5 tokens twice each.
		int counter = 0;
		for (NumberToken token : tokens){
			bestTokens[counter++] = token;
			// Both break checks are needed. Without them, the second write for a repeated token
			// could go past the last slot.
			if (counter == bestTokens.length) break;
			if (token.getNumber() > 1){
				bestTokens[counter++] = token;
			}
			if (counter == bestTokens.length) break;
		}
		
		// calculate robinson/burton formula
        double spamminess = 1.0d;
        double hamminess = 1.0d;
        for (NumberToken token : bestTokens){
        	spamminess *= (1.0d - token.getSpamProbability());
        	hamminess *= token.getSpamProbability();
        }
        // Taking the n-th root turns each product into a geometric mean, where n counts the
        // repeated slots too. This keeps S and H comparable whatever the token count.
        spamminess = 1.0d - Math.pow(spamminess, (1.0d / bestTokens.length));
        hamminess = 1.0d - Math.pow(hamminess, (1.0d / bestTokens.length));
        // Example with two tokens at 0.9: S = 1 − √0.01 = 0.9 and H = 1 − √0.81 = 0.1. X = (1 +
        // 0.8 / 1.0) / 2 = 0.9.
        double result = (1.0d + (spamminess - hamminess) / (spamminess + hamminess)) / 2.0d;
        
        // return results
		FilterResult filterResult = new FilterResult(id, name, result);
		
		StringBuilder comment = new StringBuilder();
		comment.append("Tokens used to calculate spam probability:<br>");
		
		for (NumberToken token : bestTokens){
			comment.append(token.getName());
			comment.append(" (").append(PERCENT_FORMAT.format(token.getSpamProbability())).append("), ");
			
		}
		if(comment.length() > 2){
			comment.deleteCharAt(comment.length() - 2);
		}
		filterResult.setComment(comment.toString());
		
        return filterResult;
	}

	/*
	 * Fisher/Robinson formula:
	 * 
	 *   S = C^-1(-2 * ln((1-p1) * ... * (1-pn)), 2n)
	 *   H = C^-1(-2 * ln(p1 * ... * pn), 2n)
	 *   X = (1 + H - S) / 2
	 *
	 * where C^-1 is the inverse chi-square function.
	 */
	private FilterResult bayesFisherRobinsonCheck(NumberToken[] tokens){
		String id = getID() + "_fr";
		String name = getName() + " (FR)";
		
		// Unlike the other two checks, this one applies the minimum-token gate only after
		// filtering, to the tokens that are kept.
		if (!config.isUseFilterFR()){
			FilterResult result = new FilterResult(id, name, FilterResult.ResultType.UNKNOWN);
			result.setComment("Filter is disabled");
			return result;
		}
		
		if (!brain.isReady()){
			FilterResult result = new FilterResult(id, name, FilterResult.ResultType.UNKNOWN);
			result.setComment("Filter is still learning");
			return result;
		}

		// choose only best tokens P <= 0.1 or P >= 0.9
		Vector<NumberToken> vBestTokens = new Vector<NumberToken>();
		// Collection stops at the first token whose probability lies strictly between 0.1 and 0.9.
		// Only the leading run of such extreme tokens is used, even if later tokens would qualify.
		for (NumberToken token : tokens){
			if (token.getSpamProbability() <= 0.1 || token.getSpamProbability() >= 0.9){
				vBestTokens.add(token);
			} else {
				break;
			}
		}

		if (vBestTokens.size() < config.getMinTokensForDecision()){
			FilterResult result = new FilterResult(id, name, FilterResult.ResultType.UNKNOWN);
			result.setComment(String.format("Only %1$d of %2$d necessary tokens found", vBestTokens.size(), config.getMinTokensForDecision()));
			return result;
		}

		
		// calculate fisher formula
		NumberToken[] bestTokens = vBestTokens.toArray(new NumberToken[0]); 
        // The logs of the probabilities are summed, since the product of several hundred of them
        // underflows to 0, whose log is infinite.
        double spamminess = 0.0d;
        double hamminess = 0.0d;
        for (NumberToken token : bestTokens){
        	spamminess += Math.log(1.0d - token.getSpamProbability());
        	hamminess += Math.log(token.getSpamProbability());
        }
        // Two degrees of freedom per token, so the degrees of freedom are always even, as
        // inverseChiSquare requires.
        spamminess = inverseChiSquare(-2.0d * spamminess, 2 * bestTokens.length);
        hamminess = inverseChiSquare(-2.0d * hamminess, 2 * bestTokens.length);
        // H and S each lie in [0, 1], so the result does too. Strong spam evidence drives S down
        // and H up, which moves X toward 1.
        double result = (1.0d + hamminess - spamminess) / 2.0d;
        
        // return results
		FilterResult filterResult = new FilterResult(id, name, result);
		
		StringBuilder comment = new StringBuilder();
		comment.append("Tokens used to calculate spam probability:<br>");
		
		for (NumberToken token : bestTokens){
			comment.append(token.getName());
			comment.append(" (").append(PERCENT_FORMAT.format(token.getSpamProbability())).append("), ");
			
		}
		if(comment.length() > 2){
			comment.deleteCharAt(comment.length() - 2);
		}
		filterResult.setComment(comment.toString());
		
        return filterResult;
	}

	// series expansion of the inverse chi-square function for an even number of degrees of freedom
	private static double inverseChiSquare(double chi, int df){
		// Sums e^(−m) · m^i / i! for i from 0 to df/2 − 1, with m = chi/2. Example: with df 4 and
		// chi 2, m is 1 and the sum is e^(−1) · (1 + 1), about 0.736. With df 2 the loop never
		// runs and the result is e^(−m).
		double m = chi / 2.0d;
		double sum = Math.exp(-m);
		double term = sum;
		
		int i = 1;
		while (i < (df / 2)){
			term *= (m / i);
			sum += term;
			i++;
		}
		// The clamp keeps floating-point rounding in the series from returning a value slightly
		// above 1.
		return Math.min(sum, 1.0d);
	}
	
	@Override
	public void reportMail(Mail mail){
	    // A user report is learned as spam. The call returns at once, and the worker does the
	    // learning later.
	    updateWorker.add(new LearnTask(this, mail, true));
	}
	
	@Override
	public void revokeMail(Mail mail){
       // Revoking a report is learned as ham on the same queue, so it runs after any learning
       // queued before it.
       updateWorker.add(new LearnTask(this, mail, false));
	}
	
	public PluginContext getContext(){
		return context;
	}
	
	protected NuBayConfig getConfig(){
	    return config;
	}
	
	protected Brain getBrain(){
	    return brain;
	}

    public boolean isSpamToken(NuBayToken token){
        // Probability 0.5 itself counts as spam.
        return token.getSpamProbability() >= 0.5d;
    }


    @Override
    public void handlePostCheck(FilterProcessResult filterProcessResult, Decision decision, boolean firedBefore, boolean finished){
        // Learning is considered only once the whole check has finished, and only on a mail's
        // first check. Later re-checks therefore never train the brain again.
        if (finished && filterProcessResult.isFirstCheck()){

            NuBayConfig.LearnTypes learnType = config.getLearnType();
            // LEARN_GLOBAL_DECISION has no branch below, so it always falls through and learns.
            if (learnType.equals(NuBayConfig.LearnTypes.NO_LEARNING)) return;
            if (learnType.equals(NuBayConfig.LearnTypes.LEARN_IF_SAME_DECISION)){
                // Finds this filter's own result by ID. If no result carries that ID, the loop
                // ends without returning, and the mail is still learned.
                for (FilterResult result : filterProcessResult.getFilterResults()){
                    if(result.getID().equals(getID())){
                        if (result.isSpam() != filterProcessResult.getTotalDecision().isSpam()) return;
                        break;
                    }
                }
            } else if (learnType.equals(NuBayConfig.LearnTypes.LEARN_IF_DIFFERENT_DECISION)){
                for (FilterResult result : filterProcessResult.getFilterResults()){
                    if(result.getID().equals(getID())){
                        if (result.isSpam() == filterProcessResult.getTotalDecision().isSpam()) return;
                        break;
                    }
                }
            }
            // The label is always the overall decision of all filters, never this filter's own
            // verdict.
            updateWorker.add(new LearnTask(this, filterProcessResult.getMail(), filterProcessResult.getTotalDecision().isSpam()));
       }        
    }

    @Override
    public String getPostCheckerID(){
        // Reuses the filter ID, so the post-check role and the filter role share one identity.
        return getID();
    }

    @Override
    public String getPostCheckerName(){
        return getName();
    }

	/**
	 * Manual test harness: it builds a filter against a database and plugin directory on the local
	 * disk and tokenizes one sample mail.
	 */
	public static void main(String[] args) {
		DBMain dbMain = DBMain.getDBMain(new File("c:\\documents and settings\\anna\\.spamato4thunderbird\\db\\dbs"));
		PluginContext pluginContext = new PluginContextImpl("filters.bayesianato", new File("c:\\documents and settings\\anna\\.spamato4thunderbird\\filters\\bayesianato")) {
            @Override
            public String getName(){
                return "Test";
            }
		};
        NuBay nuBay = new NuBay(pluginContext, pluginContext.getDefaultConfiguration(), dbMain);
        Mail mail = new Mail();
        mail.setBody("hallo anna, wie geht es Dir? mir geht es heute mal ausgepscll kgut und iasljadklfj mahct eincgentlih deine gute freundin zu hause??? ich weiss niht genau, was bei dir los ist, aber ich wuerde einfach mal vorschlagen, dass wir uns naechste woche treffen und alles mal wieder so richtig durchsprechen. was sagst du? viele gruesse, anna! und wenn ich hier jetzt immer mehr woerter hinschreibe, dann scheint das in konstrukt aus der sql query ganz und gar nicht schneller zu sein als wenn wir einfach alle tokens immer nach und nach abfragen wuerden... wirklich sehr merkwuerdig, muss ich schon sagen!");
        mail.setEncoding("");
        NumberToken[] tokens = nuBay.getBrain().getTokens(mail, false);
        System.out.println(Arrays.toString(tokens));
        // Tokenizes the same mail three times in a row. Printing each result makes repeated
        // lookups of the same tokens comparable.
        tokens = nuBay.getBrain().getTokens(mail, false);
        System.out.println(Arrays.toString(tokens));
        tokens = nuBay.getBrain().getTokens(mail, false);
        System.out.println(Arrays.toString(tokens));
	}
	

}
