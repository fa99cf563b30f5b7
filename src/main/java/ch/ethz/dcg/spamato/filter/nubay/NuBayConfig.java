/*
 * Process-wide holder of NuBay's settings, kept as string entries in a plugin Configuration and
 * read through typed getters. createInstance wraps the first Configuration it receives and fills
 * in defaults from ConfigTypes. If the stored VERSION differs from the built-in one, all stored
 * values are wiped first. Every getter parses the current string on each call, so later edits to
 * the Configuration show up at once.
 */
package ch.ethz.dcg.spamato.filter.nubay;

import ch.ethz.dcg.plugin.Configuration;

public class NuBayConfig {
    
    public enum LearnTypes {
        LEARN_GLOBAL_DECISION, LEARN_IF_SAME_DECISION, LEARN_IF_DIFFERENT_DECISION, NO_LEARNING
    }
    
    /**
     * Each constant's name is its key in the Configuration, and the string it carries is the
     * default written when the key is missing.
     */
    public enum ConfigTypes {
        /**
         * Changing this value makes initConfig clear every stored setting the next time the config
         * is created.
         */
        VERSION("0.1"),
        LEARN_TYPE(LearnTypes.LEARN_GLOBAL_DECISION.name()),
        INCLUDE_HEADER("false"),
        STRIP_HTML("true"),
        DECAY_TOKEN_DAYS("60"),
        DECAY_MAIL_DAYS("7"),
        MIN_TOKEN_SIZE("3"),
        MAX_TOKEN_SIZE("40"),
        MIN_MESSAGES_FOR_READY("100"),
        MIN_TOKENS_FOR_DECISION("10"),
        MAX_TOKENS_FOR_DECISION_PG("20"),
        MAX_TOKENS_FOR_DECISION_RB("27"),
        USE_FILTER_PG("true"),
        USE_FILTER_RB("true"),
        USE_FILTER_FR("true"),
        MAX_BODY_SIZE_KB("16"),
        DEFAULT_SPAM_PROBABILITY("0.4");
        
        private String defaultValue;
        
        ConfigTypes(String defaultValue){
            this.defaultValue = defaultValue;
        }
        
        public String getDefaultValue(){
            return defaultValue;
        }
    }
    
    /**
     * Set by the first createInstance call; it is never replaced after that.
     */
    private static NuBayConfig instance = null;

    private Configuration config;
    
    private NuBayConfig(Configuration config){
        this.config = config;

        initConfig();
    }
    
    public static NuBayConfig getInstance(){
        // Returns null until createInstance has been called.
        return instance;
    }

    public static NuBayConfig createInstance(Configuration config){
        // After the first call, the argument is ignored and the existing instance is returned.
        if (instance == null){
            instance = new NuBayConfig(config);
        }
        return instance;
    }
    
    private void initConfig(){
        // True when no VERSION is stored or the stored one differs from the built-in default. A
        // fresh Configuration therefore also counts as outdated.
        boolean forceNewDefaults = 
            config.get(ConfigTypes.VERSION.name()) == null || 
            !config.get(ConfigTypes.VERSION.name()).equals(ConfigTypes.VERSION.getDefaultValue());

        if (forceNewDefaults){
            // Clearing first means user values from an older version are dropped, and every key
            // starts again from its default.
            config.clear();
        }
        for (ConfigTypes type : ConfigTypes.values()){
            config.setDefault(type.name(), type.getDefaultValue());
        }
        if (forceNewDefaults){
            // Saved only after a reset, so the new VERSION is persisted and the wipe does not
            // repeat on the next start.
            config.save();
        }
    }
    
    public LearnTypes getLearnType(){
        // Enum.valueOf throws IllegalArgumentException if the stored text is not exactly one of
        // the LearnTypes names.
        return LearnTypes.valueOf(config.get(ConfigTypes.LEARN_TYPE.name()));
    }
    
    public boolean isIncludeHeader(){
        // Boolean.valueOf returns true only for "true", ignoring case. Any other text, or null,
        // reads as false.
        return Boolean.valueOf(config.get(ConfigTypes.INCLUDE_HEADER.name()));
    }


    public boolean isStripHTML(){
        return Boolean.valueOf(config.get(ConfigTypes.STRIP_HTML.name()));
    }

    public int getDecayTokenDays(){
        // Integer.valueOf throws NumberFormatException when the stored value is not a whole
        // number.
        return Integer.valueOf(config.get(ConfigTypes.DECAY_TOKEN_DAYS.name()));
    }
    
    public int getDecayMailDays(){
        return Integer.valueOf(config.get(ConfigTypes.DECAY_MAIL_DAYS.name()));
    }

    public int getMinTokenSize(){
        return Integer.valueOf(config.get(ConfigTypes.MIN_TOKEN_SIZE.name()));
    }

    public int getMaxTokenSize(){
        return Integer.valueOf(config.get(ConfigTypes.MAX_TOKEN_SIZE.name()));
    }

    public int getMinMessagesForReady(){
        return Integer.valueOf(config.get(ConfigTypes.MIN_MESSAGES_FOR_READY.name()));
    }

    public int getMinTokensForDecision(){
        return Integer.valueOf(config.get(ConfigTypes.MIN_TOKENS_FOR_DECISION.name()));
    }

    public int getMaxTokensForDecisionPG(){
        return Integer.valueOf(config.get(ConfigTypes.MAX_TOKENS_FOR_DECISION_PG.name()));
    }
    
    public int getMaxTokensForDecisionRB(){
        return Integer.valueOf(config.get(ConfigTypes.MAX_TOKENS_FOR_DECISION_RB.name()));
    }

    public boolean isUseFilterPG(){
        return Boolean.valueOf(config.get(ConfigTypes.USE_FILTER_PG.name()));
    }
    
    public boolean isUseFilterRB(){
        return Boolean.valueOf(config.get(ConfigTypes.USE_FILTER_RB.name()));
    }
    
    public boolean isUseFilterFR(){
        return Boolean.valueOf(config.get(ConfigTypes.USE_FILTER_FR.name()));
    }
    
    public int getMaxBodySize(){
        // The setting is stored in kilobytes and returned in bytes, so the default 16 becomes 16 ×
        // 1024 = 16384.
        return Integer.valueOf(config.get(ConfigTypes.MAX_BODY_SIZE_KB.name())) * 1024;
    }

    public double getDefaultSpamProbability(){
        return Double.valueOf(config.get(ConfigTypes.DEFAULT_SPAM_PROBABILITY.name()));
    }

    public Configuration getConfig(){
        return config;
    }
}
