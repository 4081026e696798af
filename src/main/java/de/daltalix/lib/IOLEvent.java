/*
 * Holds the fields shared by every event. Subclasses set identifier and state through
 * package-private setters. The public setters pass category, comment and custom parameters through
 * ParameterValidator and return this for chaining. predefinedParams is an internal map that is
 * created lazily.
 */
package de.daltalix.lib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class contains common fields and methods for events
 */
public abstract class IOLEvent {

    protected Context context;

    /* REQUIRED PARAMETERS */

    protected String identifier;
    protected String state;

    /* OPTIONAL PARAMETERS */

    protected String category;
    protected String comment;
    protected Map<String, String> customParams;

    /* INTERNAL PARAMETERS */

    protected Map<String, String> predefinedParams;


    /* BUILDER METHODS */

    public IOLEvent setCategory(String category) {
        // Stores whatever validate returns, which may differ from the argument.
        this.category = ParameterValidator.validate(category, "category", ParameterValidator.ValidationMode.ALPHANUMERIC_LENGTH);
        return this;
    }

    public IOLEvent setComment(String comment) {
        this.comment = ParameterValidator.validate(comment, "comment", ParameterValidator.ValidationMode.DEFAULT);
        return this;
    }

    public IOLEvent setCustomParams(Map<String, String> customParams) {
        // A null map leaves any earlier custom parameters in place rather than clearing them.
        if (customParams != null) {
            this.customParams = ParameterValidator.validateMap(customParams, "CustomEventParameters", ParameterValidator.ValidationMode.LENGTH);
        }
        return this;
    }


    /* PROTECTED METHODS */

    protected void checkAndCreateEmptyPredefinedParams() {
        // Creates the map only when it is null, so existing entries are kept.
        if (predefinedParams == null) predefinedParams = new HashMap<String, String>();
    }


    /* PACKAGE-PRIVATE ACCESSORS */

    Map<String, String> getCustomParams() {
        return customParams;
    }

    void setContext(Context context) {
        this.context = context;
    }
    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    void setPredefinedParams(Map<String, String> predefinedParams) {
        this.predefinedParams = predefinedParams;
    }

    Map<String, String> getPredefinedParams() {
        return predefinedParams;
    }

    void setState(String state) {
        this.state = state;
    }

    /* PUBLIC GETTER METHODS */

    public String getCategory() {
        return category;
    }

    public String getComment() {
        return comment;
    }

    public abstract String getIdentifier();

    public String getState() {
        return state;
    }
}
