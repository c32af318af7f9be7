/*
 * Part of the stand-in for the program's backend: what the real server looked up in data of its
 * own. Parsing rules (rules: documents published to the server, newest first), forex rates,
 * ATMs (the sample ATMs of backend-data.json and those the app reports), merchants (the sample
 * merchants and those the app checks in), priority-SMS words and patterns (sample words, moved by
 * what users report), and the IFSC search (sample branches). Rule hits are counted.
 */
package com.appspot.walnut_backend_2014.server;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMATM;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMATMs;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMConversionRate;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMEditATM;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMForexRate;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMIFSCSearchResults;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMIfscSearch;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMIfscSearchObject;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMerchant;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMerchants;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPConfig;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPRegexList;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPReportedSMS;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPReportedSMSList;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPWordProbabilities;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPWordProbability;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMRuleCounter;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMRules;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class ContentEndpoints {

    void register(BackendServer server) {
        server.add("GET", "get_latest_version", this::rulesGetlatest);
        server.add("POST", "rules_hit", this::rulesHit);
        server.add("GET", "get_forex_rate", this::forexRateGet);
        server.add("GET", "atms_get", this::atmsGet);
        server.add("POST", "atm_set", this::atmSet);
        server.add("POST", "atms_edit", this::atmsEdit);
        server.add("POST", "atm_notify_me", this::atmNotifyMe);
        server.add("POST", "checkin_merchant", this::merchantCheckin);
        server.add("POST", "hybrid_search_merchant", this::merchantHybridSearch);
        server.add("POST", "priority_config", this::priorityConfig);
        server.add("POST", "priority_probability", this::priorityProbability);
        server.add("POST", "priority_regex", this::priorityRegex);
        server.add("POST", "priority_report", this::priorityReport);
        server.add("POST", "search_ifsc", this::searchIfsc);
    }

    // ---- rules ----

    /**
     * The newest document above the app's rules version that the app's version can take. A
     * document marked "testing" goes only to calls that ask for testing rules.
     */
    private Object rulesGetlatest(ApiCall call) throws ApiException {
        long appVersion = call.longParam("app_version", 0);
        long best = call.longParam("rules_version", -1);
        boolean testing = call.boolParam("testing");
        String rules = null;
        for (String document : call.store.rules) {
            JsonObject object = new JsonParser().parse(document).getAsJsonObject();
            long version = object.get("version").getAsLong();
            long minAppVersion = object.has("min_app_version") ? object.get("min_app_version").getAsLong() : 0;
            boolean forTesting = object.has("testing") && object.get("testing").getAsBoolean();
            if (version > best && minAppVersion <= appVersion && (testing || !forTesting)) {
                best = version;
                rules = document;
            }
        }
        WalnutMRules result = new WalnutMRules();
        result.set("rules", rules);
        return result;
    }

    private Object rulesHit(ApiCall call) throws ApiException {
        Long pattern = call.body(WalnutMRuleCounter.class).getPatternUid();
        Long hits = call.store.ruleHits.get(pattern);
        call.store.ruleHits.put(pattern, hits == null ? 1 : hits + 1);
        return null;
    }

    // ---- forex ----

    private Object forexRateGet(ApiCall call) throws ApiException {
        String currency = call.required("currency").toUpperCase(Locale.US);
        JsonObject rates = call.data.object("forex_rates");
        WalnutMForexRate result = new WalnutMForexRate();
        result.set("currency", currency);
        if (rates.has(currency)) {
            result.set("inr_rate", rates.get(currency).getAsDouble());
        }
        List<WalnutMConversionRate> top = new ArrayList<>();
        for (JsonElement name : call.data.array("top_currencies")) {
            if (rates.has(name.getAsString())) {
                top.add(new WalnutMConversionRate().setCurrency(name.getAsString())
                        .setRate(rates.get(name.getAsString()).getAsDouble()));
            }
        }
        result.set("top_inr_rates", top);
        return result;
    }

    // ---- ATMs ----

    private Object atmsGet(ApiCall call) throws ApiException {
        double lat = call.doubleParam("lat");
        double lon = call.doubleParam("lon");
        Double radius = call.doubleParam("radius");
        double limit = radius != null && radius > 0 ? radius : call.data.decimal("atm_search_radius_m", 3000);
        List<WalnutMATM> found = new ArrayList<>();
        for (WalnutMATM atm : call.store.atms.values()) {
            if (atm.getLat() != null && atm.getLon() != null
                    && metres(lat, lon, atm.getLat(), atm.getLon()) <= limit) {
                found.add(atm.clone());
            }
        }
        WalnutMATMs result = new WalnutMATMs();
        result.set("atms", found);
        return result;
    }

    /**
     * A cash withdrawal at an ATM. It is put on the ATM it names, else on the nearest ATM of the
     * same bank within 100 m, else it makes a new ATM. The ATM then has cash (priority 3), seen
     * now; users who asked to be told about ATMs nearby get a push.
     */
    private Object atmSet(ApiCall call) throws ApiException {
        WalnutMATM report = call.body(WalnutMATM.class);
        WalnutMATM atm = report.getUuid() == null ? null : call.store.atms.get(report.getUuid());
        if (atm == null && report.getLat() != null && report.getLon() != null) {
            double nearest = 100;
            for (WalnutMATM known : call.store.atms.values()) {
                double distance = known.getLat() == null ? Double.MAX_VALUE
                        : metres(report.getLat(), report.getLon(), known.getLat(), known.getLon());
                if (distance <= nearest && sameBank(known, report)) {
                    nearest = distance;
                    atm = known;
                }
            }
        }
        if (atm == null) {
            atm = report.clone();
            atm.setUuid(UUID.randomUUID().toString());
            atm.set("version", 0L);
            atm.set("verified_count", "0");
            call.store.atms.put(atm.getUuid(), atm);
        } else {
            if (report.getQueue() != null) {
                atm.setQueue(report.getQueue());
            }
            atm.set("amount", report.get("amount"));
            atm.set("txn_date", report.get("txn_date"));
            atm.set("txn_uuid", report.get("txn_uuid"));
        }
        atm.set("last_seen", System.currentTimeMillis() * 1000);
        atm.set("priority", 3L);
        atm.set("version", (atm.getVersion() == null ? 0 : atm.getVersion()) + 1);
        atm.set("verified_count", String.valueOf(parseCount(atm.getVerifiedCount()) + 1));
        if (atm.getLat() != null) {
            for (BackendStore.User user : call.store.users.values()) {
                for (Object request : user.received) {
                    if (request instanceof NotifyMe && user.registrationId != null
                            && metres(((NotifyMe) request).lat, ((NotifyMe) request).lon, atm.getLat(), atm.getLon())
                            <= call.data.decimal("atm_search_radius_m", 3000)) {
                        JsonObject push = new JsonObject();
                        push.addProperty("push_command", "notify_atm");
                        push.addProperty("atm_uuid", atm.getUuid());
                        call.store.send("push", user.registrationId, push.toString());
                    }
                }
            }
        }
        return atm.clone();
    }

    private static boolean sameBank(WalnutMATM known, WalnutMATM report) {
        String bank = report.getBankName() != null ? report.getBankName() : Fields.string(report, "likely_bank_name");
        return bank == null || known.getBankName() == null || bank.equalsIgnoreCase(known.getBankName());
    }

    private static long parseCount(String count) {
        try {
            return count == null ? 0 : Long.parseLong(count);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** What a user says about an ATM: wrong place, no cash, the queue, or its bank. */
    private Object atmsEdit(ApiCall call) throws ApiException {
        WalnutMEditATM edit = call.body(WalnutMEditATM.class);
        WalnutMATM atm = call.store.atms.get(Fields.string(edit, "atm_uuid"));
        if (atm == null) {
            throw new ApiException(404, "No such ATM");
        }
        String option = Fields.string(edit, "option");
        String value = Fields.string(edit, "value_selected");
        if ("location".equals(option)) {
            atm.set("is_location_accurate", Boolean.parseBoolean(value));
        } else if ("cash".equals(option)) {
            atm.set("priority", Boolean.parseBoolean(value) ? 3L : 1L);
        } else if ("queue".equals(option)) {
            atm.setQueue(value);
        } else if ("bank_name".equals(option)) {
            atm.setBankName(value);
        } else {
            throw new ApiException(400, "Unknown option " + option);
        }
        atm.set("version", (atm.getVersion() == null ? 0 : atm.getVersion()) + 1);
        return null;
    }

    static final class NotifyMe {
        final double lat;
        final double lon;

        NotifyMe(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }
    }

    private Object atmNotifyMe(ApiCall call) throws ApiException {
        Double lat = call.doubleParam("lat");
        Double lon = call.doubleParam("lon");
        if (lat == null || lon == null) {
            throw new ApiException(400, "Missing lat or lon");
        }
        call.user().received.add(new NotifyMe(lat, lon));
        return null;
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- merchants ----

    /** A merchant the app placed a transaction at; it joins the merchants searches answer from. */
    private Object merchantCheckin(ApiCall call) throws ApiException {
        WalnutMMerchant merchant = call.body(WalnutMMerchant.class);
        if (merchant.getPosname() == null) {
            throw new ApiException(400, "Missing posname");
        }
        merchant.setPosname(merchant.getPosname().toLowerCase(Locale.US));
        WalnutMMerchant known = null;
        for (WalnutMMerchant stored : call.store.merchants) {
            if (merchant.getPosname().equals(stored.getPosname())
                    && (merchant.getPlaceid() == null ? stored.getPlaceid() == null
                            : merchant.getPlaceid().equals(stored.getPlaceid()))) {
                known = stored;
            }
        }
        if (known != null) {
            merchant.setMerchantId(known.getMerchantId());
            call.store.merchants.remove(known);
        } else if (merchant.getMerchantId() == null) {
            merchant.setMerchantId(1000L + call.store.merchants.size());
        }
        call.store.merchants.add(merchant);
        return merchant.clone();
    }

    /**
     * For each posname asked about, the merchant whose posname it holds; the nearest one to the
     * given place when there are several, online ones last. It answers under the posname asked.
     */
    private Object merchantHybridSearch(ApiCall call) throws ApiException {
        WalnutMMerchants request = call.body(WalnutMMerchants.class);
        List<WalnutMMerchant> found = new ArrayList<>();
        if (request.getMerchants() != null) {
            for (WalnutMMerchant query : request.getMerchants()) {
                if (query.getPosname() == null) {
                    continue;
                }
                String posname = query.getPosname().toLowerCase(Locale.US);
                WalnutMMerchant best = null;
                double bestDistance = Double.MAX_VALUE;
                for (WalnutMMerchant merchant : call.store.merchants) {
                    if (merchant.getPosname() == null || !posname.contains(merchant.getPosname())) {
                        continue;
                    }
                    double distance = Double.MAX_VALUE / 2;
                    if (query.getLat() != null && query.getLon() != null && merchant.getLat() != null
                            && merchant.getLon() != null && !Boolean.TRUE.equals(merchant.getOnline())) {
                        distance = metres(query.getLat(), query.getLon(), merchant.getLat(), merchant.getLon());
                    }
                    if (best == null || distance < bestDistance) {
                        best = merchant;
                        bestDistance = distance;
                    }
                }
                if (best != null) {
                    WalnutMMerchant answer = best.clone();
                    answer.setPosname(posname);
                    answer.setOnline(Boolean.TRUE.equals(best.getOnline()));
                    answer.setLat(best.getLat() != null ? best.getLat() : 0.0);
                    answer.setLon(best.getLon() != null ? best.getLon() : 0.0);
                    found.add(answer);
                }
            }
        }
        WalnutMMerchants result = new WalnutMMerchants();
        result.set("merchants", found);
        return result;
    }

    // ---- priority SMS ----

    private Object priorityConfig(ApiCall call) throws ApiException {
        JsonObject priority = call.data.object("priority");
        WalnutMPConfig config = new WalnutMPConfig();
        for (String name : new String[] {"lower_threshold", "upper_threshold", "super_spam_threshold"}) {
            if (priority.has(name)) {
                config.set(name, priority.get(name).getAsDouble());
            }
        }
        if (priority.has("min_app_version")) {
            config.set("min_app_version", priority.get("min_app_version").getAsLong());
        }
        if (priority.has("strings")) {
            config.set("strings", priority.get("strings").toString());
        }
        config.set("last_sync_time", wordsTime(call.store));
        if (call.boolParam("get_words_file")) {
            config.set("words_file_url", "http://localhost:" + call.server.getPort() + BackendServer.WORDS_FILE_PATH);
        }
        return config;
    }

    /** The whole word list, as the file the app downloads on its first fetch. */
    static String wordsFile(BackendStore store) {
        JsonArray words = new JsonArray();
        for (BackendStore.Word word : store.words.values()) {
            JsonObject object = new JsonObject();
            object.addProperty("word", word.word);
            object.addProperty("probability", word.probability);
            words.add(object);
        }
        JsonObject file = new JsonObject();
        file.addProperty("file_updated_on", wordsTime(store));
        file.add("words", words);
        return file.toString();
    }

    private static long wordsTime(BackendStore store) {
        long time = 0;
        for (BackendStore.Word word : store.words.values()) {
            time = Math.max(time, word.updated);
        }
        return time;
    }

    /** Words changed after last_sync_time, a page at a time. */
    private Object priorityProbability(ApiCall call) throws ApiException {
        long since = call.longParam("last_sync_time", 0);
        List<BackendStore.Word> changed = new ArrayList<>();
        for (BackendStore.Word word : call.store.words.values()) {
            if (word.updated > since) {
                changed.add(word);
            }
        }
        int from = 0;
        String cursor = call.param("cursor");
        if (cursor != null && !cursor.isEmpty()) {
            try {
                from = Math.min(changed.size(), Integer.parseInt(cursor));
            } catch (NumberFormatException e) {
                throw new ApiException(400, "Bad cursor");
            }
        }
        int to = Math.min(changed.size(), from + 500);
        List<WalnutMPWordProbability> page = new ArrayList<>();
        long syncTime = since;
        for (BackendStore.Word word : changed) {
            syncTime = Math.max(syncTime, word.updated);
        }
        for (BackendStore.Word word : changed.subList(from, to)) {
            WalnutMPWordProbability probability = new WalnutMPWordProbability();
            probability.set("uuid", word.uuid);
            probability.set("word", word.word);
            probability.set("probability", word.probability);
            page.add(probability);
        }
        WalnutMPWordProbabilities result = new WalnutMPWordProbabilities();
        result.set("words", page);
        result.set("cursor", String.valueOf(to));
        result.set("more", to < changed.size());
        result.set("last_sync_time", syncTime);
        return result;
    }

    private Object priorityRegex(ApiCall call) throws ApiException {
        long since = call.longParam("last_sync_time", 0);
        WalnutMPRegexList result = new WalnutMPRegexList();
        result.set("regex_list", call.store.regexTime > since
                ? new ArrayList<>(call.store.regexes) : Collections.emptyList());
        result.set("last_sync_time", Math.max(since, call.store.regexTime));
        return result;
    }

    /**
     * SMS a user moved between priority and spam. Each word of the message moves halfway toward
     * the priority the user gave it, and is sent to the apps in the next word update.
     */
    private Object priorityReport(ApiCall call) throws ApiException {
        WalnutMPReportedSMSList list = call.body(WalnutMPReportedSMSList.class);
        long now = System.currentTimeMillis();
        List<WalnutMPReportedSMS> smsList = Fields.list(list, "sms_list", WalnutMPReportedSMS.class);
        if (smsList != null) {
            for (WalnutMPReportedSMS sms : smsList) {
                call.user().received.add(sms);
                String body = Fields.string(sms, "body");
                Double priority = Fields.decimal(sms, "new_priority");
                if (body == null || priority == null) {
                    continue;
                }
                for (String token : body.toLowerCase(Locale.US).split("[^a-z0-9]+")) {
                    if (token.length() < 2) {
                        continue;
                    }
                    BackendStore.Word word = call.store.words.get(token);
                    if (word == null) {
                        call.store.words.put(token, new BackendStore.Word("w-" + token, token, priority, now));
                    } else {
                        word.probability = (word.probability + priority) / 2;
                        word.updated = now;
                    }
                }
            }
        }
        return null;
    }

    // ---- IFSC ----

    /** Branches holding every word searched for, in their code, bank, branch, city, state or address. */
    private Object searchIfsc(ApiCall call) throws ApiException {
        String search = Fields.string(call.body(WalnutMIfscSearch.class), "search_string");
        List<WalnutMIfscSearchObject> results = new ArrayList<>();
        if (search != null && !search.trim().isEmpty()) {
            String[] words = search.toLowerCase(Locale.US).trim().split("\\s+");
            for (WalnutMIfscSearchObject branch : call.data.models("ifsc", WalnutMIfscSearchObject.class)) {
                String text = (branch.getIfsc() + " " + branch.getBank() + " " + branch.getBranch() + " "
                        + branch.getCity() + " " + branch.getState() + " " + branch.getAddress()).toLowerCase(Locale.US);
                boolean all = true;
                for (String word : words) {
                    all &= text.contains(word);
                }
                if (all && results.size() < 50) {
                    results.add(branch);
                }
            }
        }
        WalnutMIFSCSearchResults result = new WalnutMIFSCSearchResults();
        result.set("results", results);
        return result;
    }
}
