/*
 * Carries one parsing rule as plain fields, with the regex compiled lazily. setRegex stores the
 * text and drops any compiled Pattern, and getPattern compiles on its first call and reuses the
 * result afterwards. The JSON data fields and pre-processor objects are held as given and are not
 * read here.
 */
package com.evdevio.walnut.app.components;

import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * One parsing pattern of a sender, as the rules JSON gives it: the regex, what kind of message
 * and account it yields, and the data fields that say which capture group holds what.
 */
public class Rule {
    private String mRegex;
    /**
     * Compiled form of mRegex; null means not compiled yet.
     */
    private Pattern mPattern;
    private String mAccountType;
    private String mSmsType;
    private String mAccOverrideName;
    private long mPatternUID;
    private long mSortUID;
    private long mSenderUID;
    private boolean mReparse;
    private JSONObject mJsonDataFields;
    private JSONObject mPreProcessor;
    private String mName;
    /**
     * True unless setIsExpenseAcc(false) is called.
     */
    private boolean mIsExpenseAcc = true;

    public String getRegex() {
        return mRegex;
    }

    public void setRegex(String regex) {
        mRegex = regex;
        // Drops the cached Pattern so that the next getPattern compiles the new text instead of
        // returning the old pattern.
        mPattern = null;
    }

    /**
     * The regex, compiled on first use.
     */
    public Pattern getPattern() {
        if (mPattern == null) {
            // A regex that does not compile throws PatternSyntaxException here, on first use
            // rather than in setRegex. A null regex throws NullPointerException.
            mPattern = Pattern.compile(mRegex);
        }
        return mPattern;
    }

    public String getAccountType() {
        return mAccountType;
    }

    public void setAccountType(String accountType) {
        mAccountType = accountType;
    }

    public String getSmsType() {
        return mSmsType;
    }

    public void setSmsType(String smsType) {
        mSmsType = smsType;
    }

    public String getAccOverrideName() {
        return mAccOverrideName;
    }

    public void setAccOverrideName(String accOverrideName) {
        mAccOverrideName = accOverrideName;
    }

    public long getPatternUID() {
        return mPatternUID;
    }

    public void setPatternUID(long patternUID) {
        mPatternUID = patternUID;
    }

    public long getSortUID() {
        return mSortUID;
    }

    public void setSortUID(long sortUID) {
        mSortUID = sortUID;
    }

    public void setSenderUID(long senderUID) {
        mSenderUID = senderUID;
    }

    public boolean isReparse() {
        return mReparse;
    }

    public void setReparse(boolean reparse) {
        mReparse = reparse;
    }

    public JSONObject getJsonDataFields() {
        return mJsonDataFields;
    }

    public void setJsonDataFields(JSONObject jsonDataFields) {
        mJsonDataFields = jsonDataFields;
    }

    public JSONObject getPreProcessor() {
        return mPreProcessor;
    }

    public void setPreProcessor(JSONObject preProcessor) {
        mPreProcessor = preProcessor;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isExpenseAccount() {
        return mIsExpenseAcc;
    }

    public void setIsExpenseAcc(boolean isExpenseAcc) {
        mIsExpenseAcc = isExpenseAcc;
    }
}
