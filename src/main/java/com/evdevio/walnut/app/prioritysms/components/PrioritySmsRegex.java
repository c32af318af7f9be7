/*
 * Holds text-rewriting rules for SMS messages, each with a regex, replacement text, an order
 * number and a type code. Rules come from the server through convertToRegexList or from the
 * built-in list in initializeWithLocalRegex. Both constructors leave pattern null. The built-in
 * rules depend on their sequence, because later rules match the placeholder words that earlier
 * ones insert.
 */
package com.evdevio.walnut.app.prioritysms.components;

import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMPRegex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PrioritySmsRegex {

    public long _id;
    public String regex;
    public String replaceWith;
    public int order;
    public int type;
    public String uuid;
    public Pattern pattern;

    public static final int TYPE_CLASSIFICATION = 1;
    public static final int TYPE_RECLASSIFICATION = 2;
    /**
     * A null or unknown server type gives 0, which matches neither constant.
     */
    public static int getRegexTypeFromServerType(String type) {
        if (TextUtils.equals(type, "Classification"))
            return TYPE_CLASSIFICATION;
        if (TextUtils.equals(type, "Reclassification"))
            return TYPE_RECLASSIFICATION;
        return 0;
    }
    public PrioritySmsRegex() {
    }

    public PrioritySmsRegex(String regex, String replaceWith, int order, int type, String uuid) {
        this.regex = regex;
        this.replaceWith = replaceWith;
        this.order = order;
        this.type = type;
        this.uuid = uuid;
    }

    public static ArrayList<PrioritySmsRegex> convertToRegexList(List<WalnutMPRegex> walnutMPRegexes) {
        ArrayList<PrioritySmsRegex> prioritySmsRegexList = new ArrayList<>();
        // A null or empty input yields an empty list. A server rule with a null order throws
        // NullPointerException at intValue.
        if (walnutMPRegexes != null && walnutMPRegexes.size() > 0) {
            for (WalnutMPRegex mpRegex : walnutMPRegexes) {
                prioritySmsRegexList.add(new PrioritySmsRegex(mpRegex.getRegex(), mpRegex.getReplaceStrings(),
                        mpRegex.getOrder().intValue(), getRegexTypeFromServerType(mpRegex.getRType()),
                        mpRegex.getUuid()));
            }
        }
        return prioritySmsRegexList;
    }

    public static ArrayList<PrioritySmsRegex> initializeWithLocalRegex() {
        ArrayList<PrioritySmsRegex> prioritySmsRegexes = new ArrayList<>();
        // Collapses whitespace runs to one space. The same rule recurs at orders 36, 38 and 41 to
        // tidy the spaces that replacements add.
        prioritySmsRegexes.add(new PrioritySmsRegex("\\s+", " ", 1, TYPE_CLASSIFICATION, null));
        // Punctuation becomes a word here so that it survives order 35, which turns every other
        // non-alphanumeric character into a space.
        prioritySmsRegexes.add(new PrioritySmsRegex("!", " exclamationph ", 2, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("\\?", " questionph ", 3, TYPE_CLASSIFICATION, null));
        // Joins a word pair into one token, so "has been" becomes " bigramhasbeen ".
        prioritySmsRegexes.add(new PrioritySmsRegex("has\\s+?been", " bigramhasbeen ", 4, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("was\\s+?spent", " bigramwasspent ", 5, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("due\\s+?on", " bigramdueon ", 6, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("is\\s+?due", " bigramisdue ", 7, TYPE_CLASSIFICATION, null));
        // The tail [^a-wyz]+ allows digits, x and punctuation, so "account no. xx1234" is
        // swallowed whole into " accnoph ".
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)(a/c|ac|card|account)[^a-z]*?(no|number)[^a-wyz]+", " accnoph ", 8, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)(a/c|ac|acc/)[^a-wyz]+", " accnoph ", 9, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("(ref[\\s\\.]*no[\\s\\.\\d]*|ref[#:\\s]*\\d+|txn#\\s*\\d+|(txn|tranc|tranx) id|transaction id|ref \\w+|reference number)", " rfidph ", 10, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("[^0-9!]#\\s*?[0-9]{4,}[^A-Za-z]", " rfidph ", 11, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)(www\\.|http:|https:|bit\\.ly)[^\\s]+", " urlink ", 12, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("[^\\s]+?\\.(com|net|org|edu|gov|mil|aero|asia|biz|cat|coop|info|int|jobs|mobi)[^\\s]+", " urlink ", 13, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("[a-z0-9_\\.]+@.*?\\.com", " emailidph ", 14, TYPE_CLASSIFICATION, null));
        // Catches masked numbers such as "xx4321" that the account rules missed.
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)[0-9Xx]+[Xx][0-9Xx]*", " accnoph ", 15, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("pnr\\s(?:is\\s|for\\syour\\s)?[A-Z\\d]{3,}", " pnr ", 16, TYPE_CLASSIFICATION, null));
        // Amount rules run from most specific to least: comma plus decimals, then decimals, then
        // integer. "rs 1,250.50" becomes one rsamountf token here; if order 19 ran first, "rs 1"
        // would become rsamounti and leave ",250.50" behind.
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)(inr|rs|usd|gbp|aud|eur|sgd|cny|thb|dkk|hkd|jpy|cad|hrk|idr|aed|mxn|php|sek|zar|lkr|myr|qar)[\\s\\.-]*?[1-9]+?\\,[0-9]+?\\.[0-9]+", " rsamountf ", 17, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)(inr|rs|usd|gbp|aud|eur|sgd|cny|thb|dkk|hkd|jpy|cad|hrk|idr|aed|mxn|php|sek|zar|lkr|myr|qar)[\\s\\.-]*?[0-9]+?\\.[0-9]+", " rsamountf ", 18, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)(inr|rs|usd|gbp|aud|eur|sgd|cny|thb|dkk|hkd|jpy|cad|hrk|idr|aed|mxn|php|sek|zar|lkr|myr|qar)[\\s\\.-]*?[0-9]+", " rsamounti ", 19, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)(mrp)[\\s\\.]*?[0-9]+?\\.[0-9]+", " mrpamountf ", 20, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)(mrp)[\\s\\.]*?[0-9]+", " mrpamounti ", 21, TYPE_CLASSIFICATION, null));
        // Bare numbers are handled only after the currency and mrp rules, so amounts keep their
        // own placeholders.
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)[1-9]+?\\,[0-9]+?\\.[0-9]+", " floatnumberf ", 22, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)[0-9]+?\\.[0-9]+", " floatnumberf ", 23, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)[0-9]\\s*?(am|pm)[^a-z]", " ampmph ", 24, TYPE_CLASSIFICATION, null));
        // Also matches colon-separated triples such as 10:30:45, which later feeds the txndatetime
        // rules.
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)[0-9]{2,4}[\\./:-][0-9]{2}[\\./:-][0-9]{2,4}", " txndatef ", 25, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)[0-9]{1,4}[\\./\\s:-]?(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]{0,6}[\\./\\s:-]?[0-9]{2,4}", " txndatef ", 26, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)[0-9]{1,4}[\\./\\s:-]?(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]{0,6}", " txndayf ", 27, TYPE_CLASSIFICATION, null));
        // The prefixed forms run before order 30, so "+91" is consumed with the number rather than
        // left behind.
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)\\+91[987][0-9]{9}[^a-z0-9]", " mobilenumber ", 28, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)91[987][0-9]{9}[^a-z0-9]", " mobilenumber ", 29, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)[987][0-9]{9}[^a-z0-9]", " mobilenumber ", 30, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)[0-9]{1,3}\\s*?%", " percentno ", 31, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("([^0-9a-z]|^)[0-9]{1,3}\\.[0-9]+\\s*?%", " percentno ", 32, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("[^0-9a-z](tnc|t&c)[^0-9a-z]", " termsph ", 33, TYPE_CLASSIFICATION, null));
        // Removes apostrophes with no space, so "don't" stays one token, "dont".
        prioritySmsRegexes.add(new PrioritySmsRegex("\\'", "", 34, TYPE_CLASSIFICATION, null));
        // From here on only letters and digits remain, which is why every placeholder is plain
        // lowercase letters.
        prioritySmsRegexes.add(new PrioritySmsRegex("[^A-Za-z0-9]", " ", 35, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("\\s+", " ", 36, TYPE_CLASSIFICATION, null));
        // Drops any remaining token that contains a digit. $$ matches the same end of input as $.
        prioritySmsRegexes.add(new PrioritySmsRegex("(\\s|^)[a-z0-9]*?[0-9][a-z0-9]*?(\\s|$$)", " ", 37, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("\\s+", " ", 38, TYPE_CLASSIFICATION, null));
        // Merges a date or day placeholder followed by another txndatef, for example a date then
        // 10:30:45, into one txndatetime token.
        prioritySmsRegexes.add(new PrioritySmsRegex("(txndatef|txndayf)\\stxndatef", " txndatetime ", 39, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("(txndatef|txndayf) at txndatef", " txndatetime ", 40, TYPE_CLASSIFICATION, null));
        prioritySmsRegexes.add(new PrioritySmsRegex("\\s+", " ", 41, TYPE_CLASSIFICATION, null));
        return prioritySmsRegexes;
    }
}
