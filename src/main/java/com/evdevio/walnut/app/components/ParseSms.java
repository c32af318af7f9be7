/*
 * Turns one incoming SMS into a list of typed message objects. Parse first decides whether the
 * address is a short sender code or a phone number. Sender codes are reduced to an ID whose rule
 * list, taken from WalnutApp, is matched in parseSms; each matching rule is handed to
 * parseTransaction, parseStatement, parseEvent or parseWalnutSms according to its SMS type, and
 * those parsers read the capture groups that the rule's JSON fields name. Messages that no rule
 * claims become OTP or generic messages. setProbability scores messages with a dictionary and
 * regexes cached in static fields on first use, and many branches depend on whether the app is the
 * default SMS app.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.prioritysms.components.PersonalSms;
import com.evdevio.walnut.app.prioritysms.components.PrioritySmsRegex;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import com.evdevio.walnut.app.prioritysms.components.Word;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseSms {
  private static final String TAG = "ParseSms";

  /**
   * makeOtpSMS tries these in order, and each captures the code in group 1. They find, in turn: a
   * number of four or more digits after "is"; the same before "is"; four to eight digits up to
   * five non-digits after a keyword such as otp, code or pin; four to eight digits at the very
   * start of the text (there is no MULTILINE flag, so only the first line counts); and a four to
   * eight character alphanumeric code after a keyword followed by "is".
   */
  private static final String OTP_REGEX_LIST[] = {
      "(?i)\\b(?:is)(?:[^a-z\\d]*[\\s]*)\\b(\\d{4,})\\b",
      "(?i)\\b(\\d{4,})\\b(?:[\\s]*)\\b(?:is)\\b",
      "(?i)\\b(?:otp|code|password|pin|key|use)(?:[\\D*\\s*]{0,5})\\b(\\d{4,8})\\b",
      "(?:^)(\\d{4,8})\\b",
      "(?i)\\b(?:otp|code|password|pin|key)(?:\\s*)(?:is)(?:[^a-z\\d]*\\s*)\\b([a-z\\d]{4,8})\\b"
  };

  public static Pattern personalRegex1Pattern;
  /**
   * Word dictionary keyed by the word text. setProbability fills it once and every later call
   * reuses it; while it is null or empty, the next call tries to load it again.
   */
  private static HashMap<String, Word> mPriorityWords = null;
  /**
   * Replacement regexes applied to the lowercased body before it is split into words.
   * setProbability compiles each entry's pattern when it loads them.
   */
  private static ArrayList<PrioritySmsRegex> mPriorityRegexes = null;


  /**
   * Reduces a sender address to the ID used to look up parsing rules, or returns null when the
   * address is neither a two-letter-prefixed code nor a short number. For example, "AX-ABCDEF"
   * gives "ABCDEF" and "57575" stays as it is. "AXABCDEF" without a hyphen gives "ABCDEF" when
   * rules exist for that; otherwise "AXABCDEF" when rules exist for the whole string; otherwise
   * "ABCDEF", because the address is at least seven characters long. Parse chooses the ID the same
   * way.
   */
  public static String ParseSender(String address) {
    // Upper-casing makes both the rule-key lookups and the hyphen split independent of how the
    // address was cased.
    String number = address.toUpperCase();
    String numSmsType = null;

    // The first pattern is two letters, an optional hyphen, then one to eight letters, digits,
    // commas or '!'. The second is up to nine digits. Both allow trailing whitespace.
    if(number.matches("(?i)[A-Z]{2}-?[!,A-Z,0-9]{1,8}\\s*")
            || number.matches("(?i)[0-9]{1,9}\\s*")) {
      // Neither pattern allows a second hyphen, so the split yields either one part or two.
      String[] parts = number.split("-");

      if (parts.length == 2)
        numSmsType = parts[1];
      else if (parts.length == 1) {
        if (number.matches("(?i)[0-9]{1,9}\\s*")) {
          numSmsType = parts[0];
        } else {
          // setupRules is called before getRules here, whereas Parse reads the rules without
          // calling it.
          WalnutApp.getInstance().setupRules();
          HashMap<String, ArrayList<Rule>> rulesMapping = WalnutApp.getInstance().getRules();
          // Without a hyphen, the first two characters are treated as the prefix and dropped, and
          // the remainder is tried as a rule key first.
          ArrayList<Rule> rules = rulesMapping.get(number.substring(2).trim());
          if (rules != null && rules.size() > 0) {
            numSmsType = number.substring(2);
          } else {
            rules = rulesMapping.get(number.trim());
            if (rules != null && !rules.isEmpty()) {
              numSmsType = number;
            } else if (number.length() >= 7) {
              numSmsType = number.substring(2);
            } else {
              numSmsType = number;
            }
          }
        }
      }

      return numSmsType;
    }

    return null;
  }

  /**
   * Entry point that classifies one received SMS and returns the resulting messages. Sender-code
   * and short-number addresses go to parseSms, with the ID chosen as in ParseSender except that
   * setupRules is not called first. Any other address is treated as a phone number and produces a
   * result only when the app is the default SMS app; otherwise null is returned.
   */
  public static ArrayList<ShortSms> Parse(Context context, String address, String sms, Date date, boolean updateStatus) {
    ShortSms shortSms;
    ArrayList<ShortSms> retList;
    String number = address.toUpperCase();
    String numSmsType = "Unknown";

    if(number.matches("(?i)[A-Z]{2}-?[!,A-Z,0-9]{1,8}\\s*")
      || number.matches("(?i)[0-9]{1,9}\\s*")) {
      String[] parts = number.split("-");

      // A hyphenated code uses the part after the hyphen, so "AX-ABCDEF" looks up rules for
      // "ABCDEF".
      if (parts.length == 2)
        return parseSms(context, parts[1], number, sms, date, updateStatus);
      else if (parts.length == 1) {
        // A purely numeric short code is used whole as the rule key.
        if (number.matches("(?i)[0-9]{1,9}\\s*")) {
          return parseSms(context, parts[0], number, sms, date, updateStatus);
        } else {
          HashMap<String, ArrayList<Rule>> rulesMapping = WalnutApp.getInstance().getRules();
          ArrayList<Rule> rules = rulesMapping.get(number.substring(2).trim());
          if (rules != null && rules.size() > 0) {
            parts[0] = number.substring(2);
          } else {
            rules = rulesMapping.get(number.trim());
            if (rules != null && !rules.isEmpty()) {
              parts[0] = number;
            }else if (number.length() >= 7)
              parts[0] = number.substring(2);
            else
              parts[0] = number;
          }
        }

        // The full upper-cased address is passed alongside the ID, so parsed messages keep the
        // original sender.
        return parseSms(context, parts[0], number, sms, date, updateStatus);
      }

      retList = new ArrayList<>();
      if (SmsUtil.isDefaultSmsApp(context)) {
        if (isBlackListed(context, sms, true)) {
          shortSms = makeOtpSMS(context, numSmsType, number, sms, date);
          if (shortSms == null) {
            shortSms = makeUnknownSMS(context, numSmsType, number, sms, date);
            setProbability(context, shortSms);
          }
        } else {
          shortSms = makeUnknownSMS(context, numSmsType, number, sms, date);
          setProbability(context, shortSms);
        }
      } else {
        if (isBlackListed(context, sms, true)) {
          shortSms = makeOtpSMS(context, numSmsType, number, sms, date);
          if (shortSms == null) {
            shortSms = makeUnknownSMS(context, numSmsType, number, sms, date);
          }
        } else
          shortSms = makeUnknownSMS(context, numSmsType, number, sms, date);
      }
      retList.add(shortSms);
      return retList;
    } else {
      if (SmsUtil.isDefaultSmsApp(context)) {
        // For phone-number senders, the normalized number must end in ten digits (plus optional
        // whitespace) to count as a personal message. Anything else is kept as an unsupported
        // generic message and logged.
        String normalizedNumber = Util.normalizeNumber(number);
        if(normalizedNumber.matches("(?i).*[0-9]{10}\\s*")) {
          normalizedNumber = Util.getFormattedPhoneNo(normalizedNumber);
          shortSms = new PersonalSms(normalizedNumber, sms, date);
          shortSms.setAccountType(98);
          // A sender found in contacts is marked personal and given probability 3 directly,
          // without a dictionary score.
          if (ContactsUtil.contactNameLookup(context, normalizedNumber) != null) {
            ((PersonalSms) shortSms).setPersonal(true);
            shortSms.setProbability(3);
          }
          else
            setProbability(context, shortSms);
        } else {
          // Still scored by the dictionary, so the message can be placed against the priority and
          // spam thresholds.
          shortSms = new ShortSms(number, sms, date);
          setProbability(context, shortSms);
          String line = "*** Unsupported SMS " + date + " : " + number + " " + sms;
          Log.e(TAG, line + shortSms);
        }
        retList = new ArrayList<>();
        retList.add(shortSms);
        return retList;
      }
    }

    // Reached only for phone-number senders when the app is not the default SMS app.
    return null;
  }

  /**
   * Builds the generic fallback message: filed under the sender ID in the "Messages" category with
   * account type 99. No probability is set, so callers score it separately when needed.
   */
  private static ShortSms makeUnknownSMS(Context context, String senderID, String number, String sms, Date date) {
    ShortSms shortSms = new ShortSms(number, sms, date);
    shortSms.setCategories(senderID, "Messages");
    shortSms.setAccountType(99);
    return shortSms;
  }

  /**
   * Looks for a one-time code using OTP_REGEX_LIST in order and returns a parsed message with
   * probability 3, or null. The first regex that matches decides the outcome: if that same regex
   * matches a second time, the code is ambiguous and null is returned without trying later
   * regexes. For example, "Your OTP is 482913" matches the first regex once, giving 482913. The
   * code is stored on the message only when the app is the default SMS app.
   */
  private static OtpShortSms makeOtpSMS(Context context, String senderID, String number, String sms, Date date) {
    OtpShortSms otpShortSms = new OtpShortSms(number, sms, date);
    otpShortSms.setParsed(true);
    otpShortSms.setCategories(senderID, "Messages");
    otpShortSms.setAccountType(99);
    otpShortSms.setProbability(3);
    String lowerCaseSms = sms.replaceAll("\n", "").toLowerCase();

    Log.d(TAG, "looking for otp [" + lowerCaseSms);
    for (String regex : OTP_REGEX_LIST) {
      Log.i(TAG, " regex :: " + regex);
      Pattern p = Pattern.compile(regex);
      // Matching runs on the original text with its newlines kept; the case-insensitive flag
      // inside each regex handles letter case.
      Matcher m = p.matcher(sms);
      if (m.find()) {
        String otp = m.group(1);
        // Calling find again continues after the first match, so this detects a second candidate
        // code in the same message.
        if (m.find()) {
          Log.w(TAG, " more than one matches for otp regex :: " + regex);
          return null;
        } else {
          if(SmsUtil.isDefaultSmsApp(context))
            otpShortSms.setOtp(otp);
          return otpShortSms;
        }
      }
    }
    return null;
  }

  /**
   * Applies the rules registered for senderID to the SMS and returns the messages produced. Rules
   * are tried in list order and the first match is used. If the matched rule is marked reparse,
   * its matched text is removed and the rules are tried again on what remains. If the rules yield
   * nothing, the SMS becomes an OTP or generic message filed under the first rule's name; a sender
   * with no rules is filed under the sender ID instead.
   */
  private static ArrayList<ShortSms> parseSms(Context context, String senderID, String number, String sms, Date date, boolean updateStatus) {
    // Rules are keyed by the trimmed sender ID, and a null list means the sender has none.
    ArrayList<Rule> mRules = WalnutApp.getInstance().getRules().get(senderID.trim());
    ShortSms shortSms = null;
    ArrayList<ShortSms> al;

    if (mRules != null) {
      int i;
      al = new ArrayList<ShortSms>();
      // Runs of two or more whitespace characters collapse to one space, so "Rs  500" becomes "Rs
      // 500" and rule regexes can assume single spaces; a lone newline is left as it is.
      String cleanSms = sms.replaceAll("\\s{2,}", " ");
      // remString holds the part still to be matched and loses each matched span during reparsing.
      // cleanSms keeps the whole text for the parsers and the logs.
      String remString = cleanSms;

      // only the first matching rule is used, unless it asks for the remaining text to be parsed again
      while (remString.length() > 0) {
        boolean reparse = false;
        for (i = 0; i < mRules.size(); i++) {
          Rule mRule = mRules.get(i);
          JSONObject preProcessor = mRule.getPreProcessor();
          // A rule's preprocessor rewrites both strings before that rule's pattern is tried, and
          // the rewrite persists. Later rules in the list therefore see text already changed by
          // earlier rules' preprocessors, even when those earlier rules did not match.
          if(preProcessor != null) {
            try {
              cleanSms = cleanSms.replaceAll(preProcessor.getString("replace"), preProcessor.getString(("by")));
              remString = remString.replaceAll(preProcessor.getString("replace"), preProcessor.getString(("by")));
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          Pattern p = mRule.getPattern();

          Matcher m = p.matcher(remString);
          if (m.find() == true) {
            // In status-update mode, only walnut-type rules yield a message, and only when the app
            // is the default SMS app. The first match ends parsing either way, so the returned
            // list may be empty.
            if (updateStatus) {
              if (SmsUtil.isDefaultSmsApp(context)
                  && mRule.getSmsType().equalsIgnoreCase("walnut")) {
                shortSms = parseWalnutSms(context, m, mRule, sms);
                if (shortSms != null) {
                  shortSms.number = number;
                  shortSms.setCategories("Walnut", null);
                  shortSms.date = date;
                  shortSms.setProbability(2);
                  al.add(shortSms);
                }
              }
              return al;
            }

            // Removing the matched span lets a reparse pass find the next item in the same SMS.
            remString = m.replaceFirst("");
            Log.d(TAG, "Matched " + mRule.getPatternUID() + " acc Type " + mRule.getAccountType() + " " + mRule.getRegex());

            // Rules whose account type maps to 9999 or 99 match but produce nothing. They also
            // stop further passes, because reparse stays false for them.
            if (Account.getAccountTypeInt(mRule.getAccountType()) != 9999
                    && Account.getAccountTypeInt(mRule.getAccountType()) != 99) {
              try {
                // The rule's SMS type selects the parser, and any other type produces nothing.
                // Probability 2 is set only when the app is the default SMS app.
                if (mRule.getSmsType().equalsIgnoreCase("transaction")) {
                  shortSms = parseTransaction(m, mRule, number, sms, cleanSms, date);
                  if (shortSms != null && SmsUtil.isDefaultSmsApp(context)) {
                    shortSms.setProbability(2);
                  }
                } else if (mRule.getSmsType().equalsIgnoreCase("statement")) {
                  shortSms = parseStatement(m, mRule, number, sms, cleanSms, date);
                  if (shortSms != null && SmsUtil.isDefaultSmsApp(context)) {
                    shortSms.setProbability(2);
                  }
                } else if (mRule.getSmsType().equalsIgnoreCase("event")) {
                  shortSms = parseEvent(m, mRule, number, sms, cleanSms, date);
                  if (shortSms != null && SmsUtil.isDefaultSmsApp(context)) {
                    shortSms.setProbability(2);
                  }
                } else if (mRule.getSmsType().equalsIgnoreCase("walnut")) {
                  shortSms = parseWalnutSms(context, m, mRule, sms);
                  if (shortSms != null) {
                    shortSms.number = number;
                    shortSms.date = date;
                    if (SmsUtil.isDefaultSmsApp(context)) {
                      shortSms.setProbability(2);
                    }
                  }
                }
              } catch (RuntimeException e) {
                // A runtime failure inside a parser is logged here, so it does not abort
                // processing of the whole SMS.
                Log.e(TAG, "*** Exception while Parsing SMS : " + senderID + " " + number + " " + cleanSms + " : " + date, e);
              }
              if (shortSms != null) {
                shortSms.setRule(mRule);
                al.add(shortSms);
              }
              if (mRule.isReparse())
                reparse = true;
            }
            break;
          }
        }
        // Stops when no rule matched during this pass (i ran past the end) or the matched rule did
        // not ask for reparsing. The while condition also ends the loop once remString is empty.
        if (i == mRules.size() || !reparse)
          break;
      }

      // The rules produced no message, so the SMS falls back to an OTP message for blacklisted
      // text or to a plain message. The fallback is scored only when the app is the default SMS
      // app.
      if (al.isEmpty()) {
        if (SmsUtil.isDefaultSmsApp(context)) {
          if (isBlackListed(context, sms, true)) {
            shortSms = makeOtpSMS(context, mRules.get(0).getName(), number, sms, date);
            if(shortSms == null) {
              shortSms = new ShortSms(number, sms, date);
              setProbability(context, shortSms);
            }
          } else {
            shortSms = new ShortSms(number, sms, date);
            setProbability(context, shortSms);
          }
        } else {
          if (isBlackListed(context, sms, true)) {
            shortSms = makeOtpSMS(context, mRules.get(0).getName(), number, sms, date);
            if (shortSms == null) {
              shortSms = new ShortSms(number, sms, date);
            }
          } else {
            shortSms = new ShortSms(number, sms, date);
          }
        }
        // Type 9 and account type 9 mark this fallback, overwriting the account type that
        // makeOtpSMS set.
        shortSms.setSmsType(9);
        shortSms.setAccountType(9);
        shortSms.setCategories(mRules.get(0).getName(), "Messages");
        al.add(shortSms);
      }
    } else {
      // The sender has no rules: the same OTP-or-generic fallback applies, but the message is
      // filed under the sender ID through makeUnknownSMS.
      al = new ArrayList<>();
      if (SmsUtil.isDefaultSmsApp(context)) {
        if (isBlackListed(context, sms, true)) {
          shortSms = makeOtpSMS(context, senderID, number, sms, date);
          if(shortSms == null) {
            shortSms = makeUnknownSMS(context, senderID, number, sms, date);
            setProbability(context, shortSms);
          }
        }
        else {
          shortSms = makeUnknownSMS(context, senderID, number, sms, date);
          setProbability(context, shortSms);
        }
      } else {
        if (isBlackListed(context, sms, true)) {
          shortSms = makeOtpSMS(context, senderID, number, sms, date);
          if(shortSms == null) {
            shortSms = makeUnknownSMS(context, senderID, number, sms, date);
          }
        } else
          shortSms = makeUnknownSMS(context, senderID, number, sms, date);
      }
      al.add(shortSms);
    }

    // Values of 2 and 3 assigned earlier are kept; only messages whose probability is still 0 are
    // scored.
    if (SmsUtil.isDefaultSmsApp(context) && al.size() > 0) {
      for (ShortSms sMsg : al) {
        double prob = sMsg.getProbability();
        if(prob == 0) // set probability based on dictionary if not already done
          setProbability(context, sMsg);
      }
    }
    return al;
  }

  /**
   * Takes the OTP from the capture group named by the rule's "otp" field and stores it, with the
   * rule's pattern UID, in the default shared preferences. Returns null when the rule has no "otp"
   * field or a negative group. The message is built from the code and the text, and callers then
   * assign its number and date.
   */
  private static OtpShortSms parseWalnutSms(Context context, Matcher m, Rule mRule, String sms) {
    OtpShortSms otpShortSms = null;
    JSONObject jsonData = mRule.getJsonDataFields();
    JSONObject otpObj = jsonData.optJSONObject("otp");
    if (otpObj != null) {
      int groupId = otpObj.optInt("group_id", -1);
      if (groupId >= 0) {
        String numericalOtp = m.group(groupId);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("Pref-OTP-By-Sms", numericalOtp).apply();
        pref.edit().putLong("Pref-OTP-Rule-Id", mRule.getPatternUID()).apply();
        otpShortSms = new OtpShortSms(numericalOtp, sms, true);
        otpShortSms.setParsed(true);
      }
    }
    return otpShortSms;
  }

  /**
   * Reports whether the whole body, lowercased and with newlines removed, matches the app's
   * blacklist regex; a null blacklist means nothing is blacklisted. String.matches needs a full
   * match, so the blacklist regex must cover the entire text. When sentBroadcast is set and the
   * body holds "OTP is" followed by six digits, those digits go out as a local "TestOTP"
   * broadcast. The result is true whether or not a code was found.
   */
  public static boolean isBlackListed(Context context, String body, boolean sentBroadcast) {
    String blackList = WalnutApp.getInstance().getBlackList();
    String lowerCaseSms = body.replaceAll("\n", "").toLowerCase();

    if((blackList != null) && lowerCaseSms.matches(blackList)) {
      if(sentBroadcast) {
        // Needs six digits right after "OTP is ": "otp is 12345" sends nothing, and a longer run
        // broadcasts only its first six digits.
        Pattern regexp = Pattern.compile("(?i)OTP is (\\d{6})");
        Matcher m = regexp.matcher(body);
        if (m.find()) {
          String otp = m.group(1);
          Intent otpIntent = new Intent("TestOTP");
          otpIntent.putExtra("OTP", otp);
          LocalBroadcastManager.getInstance(context).sendBroadcast(otpIntent);
        }
      }
      return true;
    }

    return false;
  }

  /**
   * Scores a message by summing the probabilities of its dictionary words and stores the score on
   * it. Returns a log text explaining the result, or null when the dictionary is empty or an
   * exception occurs. The first call loads the shared dictionary and regex caches, and later calls
   * reuse them. The label at the end compares the score with the priority threshold, then the spam
   * threshold: at or above the first is Priority, at or above the second is Low Priority, and
   * anything lower is Spam.
   */
  public static String setProbability(Context context, ShortSms shortSms) {
    double totalProb = 0;
    try {
      // The load is repeated on every call while the dictionary stays empty, for example when the
      // bundled file could not be read.
      if (mPriorityWords == null || mPriorityWords.size() == 0) {
        DBHelper dbHelper = WalnutApp.getInstance().getDbHelper();
        ArrayList<Word> mWords = dbHelper.getAllWords();
        // An empty word table falls back to the bundled dictionary.json asset. Gson parses it, and
        // the words are written back to the database so later loads find them there.
        if (mWords.size() == 0) {
          Log.e(TAG, "Working on Fallback words and regexes");
          try {
            InputStream ims = context.getAssets().open("dictionary.json");
            String json = WalnutApp.getInstance().copyStreams(ims, null);
            Gson gson = new Gson();
            mWords = gson.fromJson(json, new TypeToken<ArrayList<Word>>() {}.getType());
            dbHelper.createOrUpdateWordList(mWords);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        mPriorityWords = new HashMap<>();
        for (Word word : mWords) {
          mPriorityWords.put(word.word, word);
        }
        // Type 1 regexes come from the database, or the built-in defaults when none are stored.
        // They are compiled once here, so scoring never recompiles them.
        mPriorityRegexes = dbHelper.getAllPrioritySmsRegexesByType(1);
        if (mPriorityRegexes.size() == 0) {
          //use default local regex
          mPriorityRegexes = PrioritySmsRegex.initializeWithLocalRegex();
        }
        for (PrioritySmsRegex item : mPriorityRegexes) {
          item.pattern = Pattern.compile(item.regex);
        }
        Log.e(TAG, "mPriorityWords " + mPriorityWords.size());
      }

      if (mPriorityWords.size() > 0) {
        StringBuilder logMsgBuilder = new StringBuilder("Current Priority Threshold ["
            + ShortSms.getPriorityThreshold(context) + "] Spam Threshold ["
            + ShortSms.getSpamThreshold(context) + "]");

        //replace priority regex matches in the body
        logMsgBuilder.append("\n\nOrigBody [");
        logMsgBuilder.append(shortSms.body);
        logMsgBuilder.append("]");
        // Each regex replacement runs in list order on the lowercased body, so a later regex sees
        // the earlier replacements.
        String tempBody = shortSms.body.toLowerCase();
        for (PrioritySmsRegex item : mPriorityRegexes) {
          tempBody = item.pattern.matcher(tempBody).replaceAll(item.replaceWith);
        }
        logMsgBuilder.append("\n\n\nSentence { ");
        logMsgBuilder.append(tempBody);
        logMsgBuilder.append("\n");

        // Splitting on single spaces means a token counts only when it equals a dictionary key
        // exactly, including any punctuation left on it. A repeated word counts each time it
        // appears.
        String[] sms_words = tempBody.toLowerCase().split(" ");
        int counter = 0;
        for (String sms_word : sms_words) {
          if (mPriorityWords.containsKey(sms_word)) {
            Word word = mPriorityWords.get(sms_word);
            totalProb = totalProb + word.probability;
            //logging
            logMsgBuilder.append("\n[");
            logMsgBuilder.append(sms_word);
            logMsgBuilder.append(" >> ");
            logMsgBuilder.append(String.format("%.2f", word.probability));
            logMsgBuilder.append("]");

            counter++;
          }
        }

        logMsgBuilder.append("\nProbability[");
        logMsgBuilder.append(totalProb);
        logMsgBuilder.append("]\n}");
        // For example, entries "win" at -1.5 and "free" at -2.0 make "win a free prize" score
        // -3.5. A body with no dictionary word gets the fixed -3.0 instead of 0, so parseSms does
        // not treat it as unscored.
        if (counter > 0) {
          logMsgBuilder.append("\n\nFinally [");
          logMsgBuilder.append(totalProb);
          logMsgBuilder.append("\nCategorized using entire SMS as ");

          shortSms.setProbability(totalProb);
        } else {
          logMsgBuilder.append("\n\nFinally [");
          logMsgBuilder.append(-3.0);
          logMsgBuilder.append("\nCategorized using entire SMS as ");
          shortSms.setProbability(-3.0);
        }
        if(shortSms.getProbability() >= ShortSms.getPriorityThreshold(context)) {
          logMsgBuilder.append("Priority ]");
        }
        else if(shortSms.getProbability() >= ShortSms.getSpamThreshold(context)) {
          logMsgBuilder.append("Low Priority ]");
        }
        else {
          logMsgBuilder.append("Spam ]");
        }
        return logMsgBuilder.toString();
      }
    } catch (Exception e) {
      // Any failure is reported to Crashlytics and printed, and null is returned.
      Crashlytics.logException(e);
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Builds a Transaction from a matched rule whose JSON fields say which capture group holds each
   * value. Returns null when any of these holds: the rule has no "pan" field; it lacks both
   * "transaction_type" and "transaction_type_rule"; it has no "amount" field and the transaction
   * type is not 12; the account type ends up as 9999; or a JSON or number-format error occurs. sms
   * is the raw text stored on the message, and actualSMS is the cleaned text, used only in logs.
   */
  private static Transaction parseTransaction(Matcher m, Rule mRule, String number, String sms, String actualSMS, Date date) {
    Transaction shortSms;
    String bank;
    String location = null;
    JSONObject jsonData;
    shortSms = new Transaction(number, sms, date);
    shortSms.setParsed(true);
    shortSms.setAccountType(Account.getAccountTypeInt(mRule.getAccountType()));
    bank = mRule.getName();
    shortSms.setCategories(bank, "Spends");
    shortSms.setAccountOverrideName(mRule.getAccOverrideName());

    String currencyStr = null;
    boolean isForeignCurrency = false;

    jsonData = mRule.getJsonDataFields();
    // When "set_txn_as_expense" is present, its value decides and setOverrideAppExpenseLogic is
    // flagged. Without the key, the transaction is always marked as an expense.
    if(jsonData.has("set_txn_as_expense")) {
      boolean isTxnAsExpense = jsonData.optBoolean("set_txn_as_expense",true);
      if(isTxnAsExpense) {
        shortSms.setIsExpense();
      }
      else {
        shortSms.setIsNotAnExpense();
      }
      shortSms.setOverrideAppExpenseLogic(true);
    } else {
      shortSms.setIsExpense();
    }
    try {
      shortSms.setIsExpenseAcc(mRule.isExpenseAccount());

      // The place name comes from one group, from several groups joined with " - " (groups holding
      // "CITY" and "IN" give "CITY - IN"), or from a fixed "value". The fixed-value case also
      // calls setNoPos.
      JSONObject jsonObject = jsonData.optJSONObject("pos");
      if (jsonObject != null) {
        if (jsonObject.optBoolean("set_no_pos", false))
          shortSms.setNoPos();
        int groupId = jsonObject.optInt("group_id", -1);
        if (groupId >= 0)
          location = m.group(groupId);
        else {
          JSONArray array = jsonObject.optJSONArray("group_ids");
          if (array != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
              if(i >= 1)
                sb.append(" - ");
              sb.append(m.group(array.getInt(i)));
            }
            location = sb.toString();
          } else {
            location = jsonObject.optString("value");
            shortSms.setNoPos();
          }
        }
      }
      // An empty place name becomes "Unknown" and setNoPos is called; the log line fires only
      // while hasPos still holds.
      if (TextUtils.isEmpty(location)) {
        if(shortSms.hasPos()) {
          Log.i(TAG, "NO POSNAME FOUND in : " + number + " " + actualSMS);
        }
        location = "Unknown";
        shortSms.setNoPos();
      }
      location = trimSpecial(location);
      // A fixed "transaction_type" wins. Otherwise "transaction_type_rule" is required, and
      // getJSONObject throws when it is absent, giving null. The captured text, trimmed and
      // lowercased, picks the first sub-rule whose "value" it contains, and that sub-rule may also
      // override the account type or the place name.
      String txnType = jsonData.optString("transaction_type", null);
      if (txnType == null) {
        jsonObject = jsonData.getJSONObject("transaction_type_rule");
        int groupId = jsonObject.getInt("group_id");
        if (groupId >= 0) {
          String value = m.group(groupId).trim().toLowerCase();
          JSONArray array = jsonObject.getJSONArray("rules");
          for (int j = 0; j < array.length(); j++) {
            JSONObject rule = array.getJSONObject(j);
            if (value.contains(rule.getString("value"))) {
              txnType = rule.getString("txn_type");
              String accTypeOverride = rule.optString("acc_type_override");
              if (rule.optBoolean("set_no_pos", false))
                shortSms.setNoPos();
              if (!accTypeOverride.isEmpty())
                shortSms.setAccountType(Account.getAccountTypeInt(accTypeOverride));
              String posOverride = rule.optString("pos_override");
              if (!posOverride.isEmpty()) {
                location = posOverride;
                shortSms.setNoPos();
              }
              break;
            }
          }
        }
      }

      // Checked after the sub-rule overrides, so a sub-rule can set account type 9999 and have the
      // transaction dropped.
      if(shortSms.getAccountType() == 9999) {
        Log.i(TAG, "Account type is 'ignore', dropping this SMS: ");
        return null;
      }

      String accountName = "Unknown";
      // A "pan" field is required. Its group gives the account name; without a group, its fixed
      // "value" (default "Unknown") is used and setNoPan is called.
      jsonObject = jsonData.optJSONObject("pan");
      if (jsonObject == null)
        return null;
      int groupId = jsonObject.optInt("group_id", -1);
      if (groupId >= 0)
        accountName = m.group(groupId);
      else {
        accountName = jsonObject.optString("value", "Unknown");
        shortSms.setNoPan();
      }

      // Double.MIN_VALUE, the smallest positive double, means "not captured", so a parsed balance
      // of 0 still counts as present. Commas are removed before parsing, turning "1,23,456.78"
      // into 123456.78, and an "incoming" direction negates the value.
      Double runningBal = Double.MIN_VALUE;
      jsonObject = jsonData.optJSONObject("account_balance");
      if(jsonObject != null) {
        groupId = jsonObject.optInt("group_id", -1);
        if(groupId >= 0) {
          try {
            String value = m.group(groupId).replace(",", "");
            runningBal = Double.valueOf(value);
            if (jsonObject.optString("txn_direction", "").equalsIgnoreCase("incoming"))
              runningBal = -runningBal;
          } catch (NumberFormatException e) {
            // A malformed balance is only logged; the value stays at Double.MIN_VALUE, so no
            // balance is recorded for it.
            Log.e(TAG, "Exception Parsing balance for " + mRule.getName() + " : " + number + " : " + actualSMS, e);
          }
        }
      }

      Double outstandingBal = Double.MIN_VALUE;
      jsonObject = jsonData.optJSONObject("outstanding_balance");
      if(jsonObject != null) {
        groupId = jsonObject.optInt("group_id", -1);
        if(groupId >= 0) {
          try {
            String value = m.group(groupId).replace(",", "");
            outstandingBal = Double.valueOf(value);
            if (jsonObject.optString("txn_direction", "").equalsIgnoreCase("incoming"))
              outstandingBal = -outstandingBal;
          } catch (NumberFormatException e) {
            Log.e(TAG, "Exception Parsing account outstanding_balance for " + mRule.getName()
                + " : " + number + " : " + actualSMS, e);
          }
        }
      }

      // A malformed amount leaves 0, and an "incoming" direction flips the sign, so 500 incoming
      // is stored as -500. Without an "amount" field, only transaction type 12 is kept, with
      // amount 0.
      double amount = 0;
      jsonObject = jsonData.optJSONObject("amount");
      if (jsonObject != null) {
        groupId = jsonObject.optInt("group_id", -1);
        if (groupId >= 0) {
          try {
            String value = m.group(groupId).replace(",", "");
            amount = Double.valueOf(value);
          } catch (NumberFormatException e) {
            Log.e(TAG, "Exception Parsing amount for " + mRule.getName() + " : " + number + " " +
                ": " + actualSMS, e);
          }
          if (jsonObject.optString("txn_direction", "").equalsIgnoreCase("incoming"))
            amount = -amount;
        }
      } else if (Transaction.getTransactionTypeInt(txnType) != 12) {
          return null;
        }
      // Formats are tried in order, and the first that parses wins and marks the date as accurate.
      // A pattern without a year parses to 1970, which getYear reports as 70, so the SMS year is
      // substituted. If no format parses, or there is no format list, the SMS time is used.
      jsonObject = jsonData.optJSONObject("date");
      Date txnDate = null;
      if (jsonObject != null) {
        if (!jsonObject.optBoolean("use_sms_time", false)) {
          groupId = jsonObject.optInt("group_id", -1);
          String value = null;
          if (groupId >= 0) {
            value = m.group(groupId);
          }
          JSONArray array = jsonObject.optJSONArray("formats");
          if (array != null) {
            String format;
            for (int i = 0; i < array.length(); i++) {
              JSONObject datFmt = array.getJSONObject(i);
              if (datFmt.optBoolean("use_sms_time", false)) {
                txnDate = date;
                break;
              }
              format = datFmt.optString("format");
              try {
                txnDate = parseDate(value, format);
                if (txnDate.getYear() == 70)
                  txnDate.setYear(date.getYear());
                shortSms.setHasAccurateDate();
                break;
              } catch (ParseException e) {
                Log.i(TAG, "ParseException : " + value + " > " + format + " : " + number + " : " + actualSMS);
              }
            }
          }
          if (txnDate == null) {
            Log.i(TAG, "***** Should not happen ***** " + mRule.getPatternUID() + " : " + value);
            txnDate = date;
          }
        } else
          txnDate = date;
      } else
        txnDate = date;

      // With a prefix, the note is the prefix, a space and the untrimmed group. Without a prefix,
      // the group is stored trimmed, and only when it is not blank.
      jsonObject = jsonData.optJSONObject("note");
      if (jsonObject != null) {
        groupId = jsonObject.optInt("group_id", -1);
        String prefix = jsonObject.optString("prefix", "");
        if (groupId >= 0) {
          if (prefix.isEmpty()) {
            if (!TextUtils.isEmpty(m.group(groupId).trim()))
              shortSms.setTxnNote(m.group(groupId).trim());
          } else
            shortSms.setTxnNote(prefix + " " + m.group(groupId));
        }
      }

      // A currency code other than INR or RS, after upper-casing, marks the transaction as
      // foreign. The captured amount is kept as the currency amount and the conversion rate is set
      // to 0.0.
      jsonObject = jsonData.optJSONObject("currency");
      if (jsonObject != null) {
        groupId = jsonObject.optInt("group_id", -1);
        if (groupId >= 0) {
          currencyStr = m.group(groupId).trim();
          currencyStr = currencyStr.toUpperCase();
          shortSms.setCurrencySymbol(currencyStr);
          if(!(TextUtils.equals(currencyStr, "INR") || TextUtils.equals(currencyStr, "RS"))) {
            isForeignCurrency = true;
            shortSms.setTxnFlagForeignCurrencyTxn(isForeignCurrency);
            shortSms.setCurrencyAmount(amount);
            shortSms.setConversionRate(0.0);
          }
        }
      }

      // The rule's "deleted" and "incomplete" flags set bits 0x10 and 0x100, keeping any existing
      // flags.
      if (jsonData.optBoolean("deleted", false))
        shortSms.setFlags(shortSms.getFlags() | 0x10);
      if (jsonData.optBoolean("incomplete", false))
        shortSms.setFlags(shortSms.getFlags() | 0x100);

      shortSms.setTransaction(trimSpecial(accountName), amount, txnDate, location,
          Transaction.getTransactionTypeInt(txnType));
      shortSms.setPlaceName(location);

      AccountBalance accBalance = null;
      // A balance object is attached only when at least one balance was captured, and each sync
      // date is set only for the value that was present; otherwise null is passed to setBalance.
      if (runningBal != Double.MIN_VALUE || outstandingBal != Double.MIN_VALUE) {
        accBalance = new AccountBalance();
        accBalance.setBalance(runningBal);
        accBalance.setOutstandingBalance(outstandingBal);
        if (runningBal != Double.MIN_VALUE)
          accBalance.setBalSyncDate(date);
        if (outstandingBal != Double.MIN_VALUE)
          accBalance.setOutbalSyncdate(date);
      }
      shortSms.setBalance(accBalance);

      // Transaction types 3 and 15 always get setNoPos, whatever the rule said.
      if (shortSms.getTxnType() == 3
          || shortSms.getTxnType() == 15)
        shortSms.setNoPos();
      shortSms.setShowNotification(jsonData.optBoolean("show_notification", true));

      // Chaining needs a "chaining_rule" object. If it is missing, the JSONException is only
      // logged and the transaction is still returned. Parent-selection criteria are read with this
      // matcher so they can use captured text, while the match and no-match outcomes are read
      // without it.
      boolean enableChaining = jsonData.optBoolean("enable_chaining", false);
      shortSms.setIsChainingEnabled(enableChaining);
      if (enableChaining) {
        try {
          JSONObject jObj = jsonData.getJSONObject("chaining_rule");
          if (jObj != null) {
            ChainingRule chainingRule = new ChainingRule();
            JSONArray jArr = jObj.optJSONArray("parent_selection");
            if (jArr != null && jArr.length() > 0) {
              for (int j = 0; j < jArr.length(); j++) {
                chainingRule.updateParentSelections(parseMatchingCriteria(jArr.getJSONObject(j), m));
              }
            }
            JSONObject statusObj = jObj.optJSONObject("parent_match");
            if (statusObj != null) {
              chainingRule.setParentMatch(parseParentStatus(statusObj));
            }
            statusObj = jObj.optJSONObject("parent_nomatch");
            if (statusObj != null) {
              chainingRule.setParentNoMatch(parseParentStatus(statusObj));
            }
            shortSms.setChainingRule(chainingRule);
          }
        } catch (JSONException e) {
          Log.i(TAG, e.toString());
        }
      }

    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    } catch (NumberFormatException e) {
      return null;
    }
    return shortSms;
  }

  /**
   * Builds a Statement from a matched rule's JSON fields. "statement_type" and a parsable date are
   * required, and without them null is returned, because the Statement is created only after both
   * are read. The statement amount comes from a group (commas removed) or from a fixed "value".
   */
  private static Statement parseStatement(Matcher m, Rule mRule, String number, String sms, String actualSMS, Date date) {
    Statement shortSms = null;
    String bank;
    String statementType;
    String accountName;
    String statementAmount;
    Date statementDate = null;
    JSONObject jsonData;
    try {
      jsonData = mRule.getJsonDataFields();

      statementType = jsonData.getString("statement_type");

      String value = null;
      JSONObject jsonObject = jsonData.optJSONObject("pan");
      if (jsonObject != null) {
        int groupId = jsonObject.optInt("group_id", -1);
        if (groupId >= 0)
          value = m.group(groupId);
        // A group that took no part in the match yields null, so the fixed "value" (default
        // "Unknown") is used instead.
        if (value == null)
          accountName = jsonObject.optString("value", "Unknown");
        else
          accountName = value;
      } else
        accountName = null;

      jsonObject = jsonData.optJSONObject("amount");
      if (jsonObject != null) {
        int groupId = jsonObject.optInt("group_id", -1);
        if (groupId >= 0)
          statementAmount = m.group(groupId).replace(",", "");
        else
          statementAmount = jsonObject.optString("value");
      } else
        statementAmount = null;

      value = null;
      // The minimum due is optional; its commas are removed here and it is parsed only when
      // non-empty.
      jsonObject = jsonData.optJSONObject("min_due_amount");
      if (jsonObject != null) {
        int groupId = jsonObject.optInt("group_id", -1);
        if (groupId >= 0) {
          value = m.group(groupId).replace(",", "");
        }
      }

      jsonObject = jsonData.optJSONObject("date");
      String value2 = null;
      if (jsonObject != null) {
        int groupId = jsonObject.optInt("group_id", -1);
        if (groupId >= 0)
          value2 = m.group(groupId).trim().toLowerCase();
        JSONArray array = jsonObject.optJSONArray("formats");
        if (array != null) {
          String format;
          for (int i = 0; i < array.length(); i++) {
            JSONObject datFmt = array.getJSONObject(i);
            if (datFmt.optBoolean("use_sms_time", false)) {
              statementDate = date;
              break;
            }
            format = datFmt.optString("format");
            try {
              statementDate = parseDate(value2, format);
              // A pattern without a year parses to 1970 (getYear 70), so the SMS year is used. If
              // that puts the date before the SMS, it moves to the next year, so a due day early
              // in the year mentioned in a message sent late in the year lands in the following
              // year.
              if (statementDate.getYear() == 70) {
                statementDate.setYear(date.getYear());
                if(statementDate.before(date))
                  statementDate.setYear(date.getYear() + 1);
              }
              break;
            } catch (ParseException e) {
              Log.i(TAG, "ParseException : " + value2 + " > " + format + " : " + number + " : " + actualSMS);
            }
          }
        }
      }
      // Unlike transactions and events, a statement with no parsed date is dropped rather than
      // given the SMS time.
      if (statementDate == null) {
        Log.i(TAG, "***** Should not happen ***** " + mRule.getPatternUID() + " : " + value2);
        return null;
      }

      // "create_txn" with an "amount" gives the spend to record: from its own group, or from the
      // statement's fixed "amount" value. A spend of -1 means none was given.
      double accountSpend = -1;
      jsonObject = jsonData.optJSONObject("create_txn");
      if(jsonObject != null) {
        JSONObject jObj = jsonObject.optJSONObject("amount");
        if(jObj != null) {
          int groupId = jObj.optInt("group_id", -1);
          if (groupId >= 0) {
            accountSpend = Double.valueOf(m.group(groupId).replace(",", ""));
          }
          else {
            accountSpend = Double.valueOf(jsonData.optJSONObject("amount").optString("value"));
          }
        }
      }
      bank = mRule.getName();
      shortSms = new Statement(number, sms, date);

      // The "deleted" flag sets bit 2 here, a different bit from the ones the transaction and
      // event parsers use.
      if (jsonData.optBoolean("deleted", false))
        shortSms.setFlags(shortSms.getFlags() | 2);

      shortSms.setSmsType(7);
      shortSms.setParsed(true);
      shortSms.setAccountType(Account.getAccountTypeInt(mRule.getAccountType()));
      shortSms.setAccountOverrideName(mRule.getAccOverrideName());
      shortSms.setCategories(bank, "Bills");
      // Double.valueOf throws NumberFormatException on a malformed amount, which makes the method
      // return null below.
      shortSms.setStatement(trimSpecial(accountName), Double.valueOf(statementAmount), statementDate,
          Statement.getStatementTypeInt(statementType));
      shortSms.setIsExpenseAcc(mRule.isExpenseAccount());
      if (!TextUtils.isEmpty(value))
        shortSms.setMinDueAmount(Double.valueOf(value));
      shortSms.setTxnAmount(accountSpend);
      shortSms.setShowNotification(jsonData.optBoolean("show_notification", true));

      boolean enableChaining = jsonData.optBoolean("enable_chaining", false);
      shortSms.setIsChainingEnabled(enableChaining);
      if (enableChaining) {
        try {
          JSONObject jObj = jsonData.getJSONObject("chaining_rule");
          if (jObj != null) {
            ChainingRule chainingRule = new ChainingRule();
            JSONArray jArr = jObj.optJSONArray("parent_selection");
            if (jArr != null && jArr.length() > 0) {
              for (int j = 0; j < jArr.length(); j++) {
                chainingRule.updateParentSelections(parseMatchingCriteria(jArr.getJSONObject(j), m));
              }
            }
            JSONObject statusObj = jObj.optJSONObject("parent_match");
            if (statusObj != null) {
              chainingRule.setParentMatch(parseParentStatus(statusObj));
            }
            statusObj = jObj.optJSONObject("parent_nomatch");
            if (statusObj != null) {
              chainingRule.setParentNoMatch(parseParentStatus(statusObj));
            }
            shortSms.setChainingRule(chainingRule);
          }
        } catch (JSONException e) {
          Log.i(TAG, e.toString());
        }
      }
    } catch (JSONException e) {
      // A JSON error is printed and whatever shortSms holds is returned, which is null if the
      // error came before the Statement was created.
      e.printStackTrace();
    } catch (NumberFormatException e) {
      return null;
    }

    return shortSms;
  }

  /**
   * Builds an Event from a matched rule's JSON fields: name, booking ID from "pnr", contact,
   * amount, date, info text, location and reminder span. "event_type" is required. Returns null
   * when a JSON or number-format error reaches the outer catch.
   */
  private static Event parseEvent(Matcher m, Rule mRule, String number, String sms, String actualSMS, Date date) {
    Event shortSms;
    String bank;
    String event;
    String eventType;
    String eventId = null;
    String eventName;
    String location = null;
    boolean createTxn = false;
    // Default reminder span of 1,800,000 ms, that is 30 minutes.
    long eventReminderTimeSpan = 1800000L;
    boolean hasEventTime = true;
    double amount = 0.0;
    Date eventDate = null;
    JSONObject jsonData;
    try {
      jsonData = mRule.getJsonDataFields();

      eventType = jsonData.getString("event_type");

      String value = null;
      JSONObject jsonObject = jsonData.optJSONObject("name");
      if (jsonObject != null) {
        int groupId = jsonObject.optInt("group_id", -1);
        if (groupId >= 0)
          eventName = m.group(groupId);
        else
          eventName = jsonObject.optString("value", "Unknown");
      }else{
        eventName=null;
      }


       value = null;
       // The ID has its commas removed. Without a group it stays null and is later stored as an
       // empty string.
       jsonObject = jsonData.optJSONObject("pnr");
      if (jsonObject != null) {
        int groupId = jsonObject.optInt("group_id", -1);
        if (groupId >= 0)
          value = m.group(groupId).replace(",", "");
        eventId = value;
      }

      String prefix, contactText;
      jsonObject = jsonData.optJSONObject("contact");
      if (jsonObject != null) {
        // A non-empty prefix is joined to the captured contact with one space.
        prefix = jsonObject.optString("prefix", "");
        int groupId = jsonObject.optInt("group_id", -1);
        if (groupId >= 0) {
          if (prefix.length() > 0) {
            contactText = prefix + " " + m.group(groupId);
          } else
            contactText = m.group(groupId);
        } else
          contactText = null;
      } else
        contactText = null;

        // A single group is parsed leniently: a malformed value leaves 0, and the value is negated
        // for "incoming". Several "group_ids" are summed, so "1,200" and "300" give 1500.0, but a
        // malformed value there reaches the outer catch and the method returns null.
        jsonObject = jsonData.optJSONObject("amount");
        if(jsonObject !=null) {
          int groupId = jsonObject.optInt("group_id", -1);
          if(groupId >=0){
            try {
              amount = Double.valueOf(m.group(groupId).replace(",", ""));
            } catch (NumberFormatException e) {
              Log.e(TAG, "Exception Parsing amount for " + mRule.getName() + " : " + number + " : " + actualSMS, e);
            }
            if(jsonObject.optString("txn_direction","").equalsIgnoreCase("incoming")){
              amount = -amount;
            }
          } else {
            JSONArray array = jsonObject.optJSONArray("group_ids");
            if(array !=null){
              for(int i = 0; i < array.length(); i++){
                amount += Double.valueOf(m.group(array.getInt(i)).replace(",",""));
              }
            }
          }
          // create_txn is read only when an "amount" field exists; otherwise it stays false.
          createTxn = jsonObject.optBoolean("create_txn",false);
        }

      jsonObject = jsonData.optJSONObject("date");
      value = null;
      if (jsonObject != null) {
        if (jsonObject.optBoolean("use_sms_time", false)) {
          eventDate = date;
          hasEventTime = true;
        }  else{
          // Several groups are joined with single spaces, for example a date group and a time
          // group, so the formats below can read them as one text.
          JSONArray array = jsonObject.optJSONArray("group_ids");
          String format;
          if (array != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
              if (i >= 1)
                sb.append(" ");
              sb.append(m.group(array.getInt(i)));
            }
            value = sb.toString();
          }
          else {
            int groupId = jsonObject.optInt("group_id", -1);
            if (groupId >= 0)
              value = m.group(groupId);
          }
          array = jsonObject.optJSONArray("formats");
          if (array != null) {
            JSONObject datFmt;
            for (int i = 0; i < array.length(); i++) {
              datFmt = array.getJSONObject(i);
              if (datFmt.optBoolean("use_sms_time", false)) {
                eventDate = date;
                hasEventTime = true;
                break;
              } else {
                format = datFmt.optString("format");
                try {
                  eventDate = parseDate(value, format);
                  // A format with an hour field means the event has a time of day; otherwise
                  // setNoEventTime is applied later.
                  if(format.contains("HH") || format.contains("hh"))
                    hasEventTime = true;
                  else
                    hasEventTime = false;
                  break;
                } catch (ParseException e) {
                  Log.i(TAG, "ParseException : " + value + " > " + format + " : " + number + " : " + actualSMS);
                }
              }
            }
          }
          // When no format parses, the SMS time is used and hasEventTime stays true.
          if (eventDate == null) {
            Log.i(TAG, "***** Should not happen ***** " + mRule.getPatternUID() + " : " + value);
            eventDate = date;
          }
        }
      }

      if (eventDate == null)
        eventDate = date;
      // A yearless pattern parses to 1970 (getYear 70), so the SMS year is substituted; unlike
      // statements, the date is not moved into the next year.
      if (eventDate.getYear() == 70)
        eventDate.setYear(date.getYear());

      // The info text comes from the trimmed group or a fixed "value"; the exact text "Cancelled"
      // later sets flag bit 8.
      jsonObject = jsonData.optJSONObject("event_info");
      if (jsonObject != null) {
        int groupId = jsonObject.optInt("group_id", -1);
        if(groupId >= 0)
          value = m.group(groupId).trim();
        else
          value = jsonObject.optString("value");
      } else
        value = null;
      event = value;

      // Location groups are joined with "-" and no spaces, unlike the " - " used for transaction
      // places.
      jsonObject = jsonData.optJSONObject("event_location");
      if (jsonObject != null) {
        int groupId = jsonObject.optInt("group_id", -1);
        if(groupId >= 0) {
          value = m.group(groupId);
          location = value;
        }
        else {
          JSONArray array = jsonObject.optJSONArray("group_ids");
          if (array != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
              if (i >= 1)
                sb.append("-");
              sb.append(m.group(array.getInt(i)));
            }
            value = sb.toString();
            location = value;
          }
        }
      } else
        location = null;

      jsonObject = jsonData.optJSONObject("event_reminder_span");
      if (jsonObject != null) {
        // The span is given in minutes with a default of 30, so a value of 60 becomes 3,600,000
        // ms.
        eventReminderTimeSpan = 1000L * 60 * jsonObject.optInt("value", 30);
      }

      // The Event is created only after every field is read, so an error in the fields above
      // returns null before anything is built.
      shortSms = new Event(number, sms, date);
      bank = mRule.getName();
      int eventTypeInt = Event.getEventTypeInt(eventType);
      shortSms.setCategories(bank, "events");
      shortSms.setSmsType(5);
      shortSms.setParsed(true);
      shortSms.setAccountType(Account.getAccountTypeInt(mRule.getAccountType()));
      shortSms.setEventReminderTimeSpan(eventReminderTimeSpan);
      // trimSpecial removes punctuation around the ID, and a missing ID becomes "", so the space
      // removal below never sees null.
      if(eventId!=null){
        eventId = trimSpecial(eventId);
      } else {
        eventId = "";
      }
      //strip PNR number spaces
      if(2 == eventTypeInt)
        eventId = eventId.replace(" ","");

      shortSms.setEvent(trimSpecial(eventName), eventId, eventDate, eventTypeInt);
      shortSms.setEventInfo(event);
      shortSms.setCreateTxnForEvent(createTxn);
      if(TextUtils.equals("Cancelled", event)){
        shortSms.setFlags(shortSms.getFlags() | 8);
      }
      if(!hasEventTime)
        shortSms.setNoEventTime();
      // Amount and contact are set only when present, so an amount of zero leaves the event
      // without one.
      if(amount != 0)
        shortSms.setAmount(amount);
      if(!TextUtils.isEmpty(contactText))
        shortSms.setContact(contactText);
      shortSms.setEventLocation(location);

      // The "deleted" flag sets bit 1 for events.
      if (jsonData.optBoolean("deleted", false))
        shortSms.setFlags(shortSms.getFlags() | 1);
      shortSms.setShowNotification(jsonData.optBoolean("show_notification", true));

      boolean enableChaining = jsonData.optBoolean("enable_chaining", false);
      shortSms.setIsChainingEnabled(enableChaining);
      if (enableChaining) {
        try {
          JSONObject jObj = jsonData.getJSONObject("chaining_rule");
          if (jObj != null) {
            ChainingRule chainingRule = new ChainingRule();
            JSONArray jArr = jObj.optJSONArray("parent_selection");
            if (jArr != null && jArr.length() > 0) {
              for (int j = 0; j < jArr.length(); j++) {
                chainingRule.updateParentSelections(parseMatchingCriteria(jArr.getJSONObject(j), m));
              }
            }
            JSONObject statusObj = jObj.optJSONObject("parent_match");
            if (statusObj != null) {
              chainingRule.setParentMatch(parseParentStatus(statusObj));
            }
            statusObj = jObj.optJSONObject("parent_nomatch");
            if (statusObj != null) {
              chainingRule.setParentNoMatch(parseParentStatus(statusObj));
            }
            shortSms.setChainingRule(chainingRule);
          }
        } catch (JSONException e) {
          Log.i(TAG, e.toString());
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    } catch (NumberFormatException e) {
      return null;
    }

    return shortSms;
  }

  /**
   * Parses with a new SimpleDateFormat on each call, in the default locale. Text the format cannot
   * read throws ParseException, and the callers catch it to try their next format.
   */
  private static Date parseDate(String dateString, String format) throws ParseException {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
    return simpleDateFormat.parse(dateString);
  }

  /**
   * Strips leading and trailing characters other than letters, digits, ')' and ']', so "(Ref 12)."
   * becomes "Ref 12)" and "  *1234, " becomes "1234". Inner characters are left alone, and null
   * stays null.
   */
  private static String trimSpecial(String nstr) {
    if (nstr == null)
      return null;
    nstr = nstr.replaceAll("(?i)[^a-z0-9\\)\\]]*$", "");
    nstr = nstr.replaceAll("(?i)^[^a-z0-9\\)\\]]*", "");
    return nstr;
  }

  /**
   * Normalizes captured child text so it can be compared with the named parent field. For "amount"
   * it returns a double string, so "1,250" gives "1250.0" and unparsable text gives "0.0"; for
   * "pnr" it applies trimSpecial; other fields pass through unchanged.
   */
  private static String getParentFieldValue(String field, String child) {
    switch(field) {
      case "amount":
        double temp;
        try {
          temp = Double.valueOf(child.replace(",", ""));
        } catch (NumberFormatException e) {
          temp = 0;
        }
        return String.valueOf(temp);
      case "pnr":
        String s = trimSpecial(child);
        return s;
      default:
    }

    return child;
  }

  /**
   * Reads the parent and child override lists of a chaining outcome, parsing each criterion
   * without a matcher. The two lists are read in separate try blocks, so a missing
   * "parent_override" (getJSONArray throws) skips only that list and "child_override" is still
   * read.
   */
  private static ChainingRule.ParentMatchStatus parseParentStatus(JSONObject jObj) {
    ChainingRule.ParentMatchStatus parentMatchStatus = new ChainingRule.ParentMatchStatus();

    try {
      JSONArray jArr = jObj.getJSONArray("parent_override");
      if (jArr != null) {
        for (int i = 0; i < jArr.length(); i++) {
          parentMatchStatus.updateParentOverride(parseMatchingCriteria(jArr.getJSONObject(i), null));
        }
      }
    } catch (JSONException e) {
      Log.i(TAG, e.toString());
    }

    try {
      JSONArray jArr = jObj.getJSONArray("child_override");
      if (jArr != null) {
        for (int i = 0; i < jArr.length(); i++) {
          parentMatchStatus.updateChildOverride(parseMatchingCriteria(jArr.getJSONObject(i), null));
        }
      }
    } catch (JSONException e) {
      Log.i(TAG, e.toString());
    }

    return parentMatchStatus;
  }

  /**
   * Converts one chaining criterion. When "child_field" is an object, the child value is a
   * captured group normalized by getParentFieldValue, else its "field" name, else its literal
   * "value", else "Unknown". When "child_field" is not an object, it is read as a plain string.
   */
  private static ChainingRule.MatchingCriteria parseMatchingCriteria(JSONObject jObj, Matcher m) {
    ChainingRule.MatchingCriteria matchingCriteria;

    String parentField = jObj.optString("parent_field");
    String childField;

    JSONObject jsonObject = jObj.optJSONObject("child_field");
    int groupId;
    if (jsonObject != null) {
      groupId = jsonObject.optInt("group_id", -1);
      if (groupId >= 0) {
        childField = m.group(groupId);
        childField = getParentFieldValue(parentField, childField);
      } else {
        childField = jsonObject.optString("field", "Unknown");
        if (TextUtils.equals(childField, "Unknown")) {
          childField = jsonObject.optString("value", "Unknown");
        }
      }
    } else {
      childField = jObj.optString("child_field");
    }

    boolean overrideDeleted = jObj.optBoolean("deleted", false);
    boolean overrideIncomplete = jObj.optBoolean("incomplete", false);

    String matchType = jObj.optString("match_type");

    // match_value is read only for "delta" matching; every other match type keeps -1.
    long matchValue = -1;
    if(TextUtils.equals(matchType, "delta")) {
      matchValue = jObj.optLong("match_value", -1);
    }

    // A selection filter is set only for the "deleted" and "pattern_UID" parent fields: "exact"
    // gives 2, "contains" 1 and "none" 3, and anything else stays 0.
    int selectionFilter = 0;
    if (TextUtils.equals(parentField, "deleted")
        || TextUtils.equals(parentField, "pattern_UID")) {
      if (TextUtils.equals(matchType, "exact"))
        selectionFilter = 2;
      else if (TextUtils.equals(matchType, "contains"))
        selectionFilter = 1;
      else if (TextUtils.equals(matchType, "none"))
        selectionFilter = 3;
    }

    matchingCriteria = new ChainingRule.MatchingCriteria();
    matchingCriteria.setParentField(parentField);
    matchingCriteria.setChildField(childField);
    matchingCriteria.setOverrideDeleted(overrideDeleted);
    matchingCriteria.setOverrideIncomplete(overrideIncomplete);
    matchingCriteria.setMatchType(matchType);
    matchingCriteria.setSelectionFilter(selectionFilter);
    matchingCriteria.setMatchValue(matchValue);

    return matchingCriteria;
  }
}
