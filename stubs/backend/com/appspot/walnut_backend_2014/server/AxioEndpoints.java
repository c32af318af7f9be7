/*
 * Stand-in for the program's Axio API (AxioApiInterface, REST under /walnut/v1/), part of the
 * backend replacement. It keeps per account what the app sends (groups and their transactions,
 * backups, files, profile, check-ins, reports ...) and answers from it; what only the real server
 * held (home-screen cards, W369 config and merchants, personal-loan, pay-later and FD data, LOC
 * terms, sync settings) comes from the "axio" object of backend-data.json. Bodies are Gson JSON in
 * the wire names the app's models declare (@SerializedName).
 */
package com.appspot.walnut_backend_2014.server;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

final class AxioEndpoints {
    static final String PATH = "/walnut/v1/";

    interface Handler {
        /** The answer, or null for a call that answers nothing (an empty object goes back). */
        JsonElement handle(Call call) throws ApiException;
    }

    static final class Call {
        final String account;
        final Map<String, String> query;
        final JsonObject body;
        final BackendStore store;

        Call(String account, Map<String, String> query, String body, BackendStore store) throws ApiException {
            this.account = account;
            this.query = query;
            this.store = store;
            try {
                JsonElement parsed = body == null || body.trim().isEmpty() ? null : new JsonParser().parse(body);
                this.body = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                throw new ApiException(400, "Bad request body: " + e.getMessage());
            }
        }

        String param(String name) {
            return query.get(name);
        }

        String required(String name) throws ApiException {
            String value = query.get(name);
            if (value == null || value.isEmpty()) throw new ApiException(400, "Missing " + name);
            return value;
        }

        String bodyString(String name) {
            JsonElement e = body.get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    /** What one account sent. */
    private static final class Account {
        final Map<String, JsonObject> groups = new LinkedHashMap<>();
        final Map<String, List<JsonObject>> groupTxns = new HashMap<>();
        final Map<String, JsonObject> backup = new LinkedHashMap<>();
        String backupDevice;
        long backupTime;
        final Map<String, JsonObject> files = new HashMap<>();
        final Map<String, JsonObject> groupImages = new HashMap<>();
        final Map<String, JsonObject> remitterCategories = new HashMap<>();
        final Map<String, List<JsonElement>> kept = new HashMap<>();
        JsonObject profile;
        JsonObject locMessage;
        String w369UserId;
    }

    private static final Random RANDOM = new Random();
    private final BackendData mData;
    private final Map<String, Handler> mHandlers = new HashMap<>();
    private final Map<String, Account> mAccounts = new HashMap<>();

    AxioEndpoints(BackendData data) {
        mData = data;
        // Groups and splits
        add("POST", "group_create", this::groupSave);
        add("POST", "group_update", this::groupSave);
        add("GET", "groups_get", this::groupsGet);
        add("GET", "group_get", this::groupGet);
        add("POST", "transaction_add", this::txnSave);
        add("POST", "transaction_update", c -> { txnSave(c); return null; });
        add("POST", "comment_add", this::txnSave);
        add("POST", "comment_update", c -> { txnSave(c); return null; });
        add("POST", "split_settle", this::settle);
        add("POST", "split_settle_multi", keep("split_settle_multi"));
        add("POST", "split_settle_reminder", this::settleReminder);
        add("POST", "group_image_upload", c -> { account(c).groupImages.put(c.bodyString("group_uuid") + "/" + c.bodyString("file_name"), c.body); return c.body; });
        add("GET", "group_image_download", c -> found(account(c).groupImages.get(c.required("group_uuid") + "/" + c.required("file_name"))));
        // Files and backup
        add("POST", "file_upload", this::fileUpload);
        add("GET", "file_download", c -> found(account(c).files.get(c.required("file_name"))));
        add("POST", "backup_set_v2", this::backupSet);
        add("POST", "backup_get_v2", this::backupGet);
        add("GET", "backup_check", this::backupCheck);
        add("POST", "backup_delete", c -> { account(c).backup.clear(); return null; });
        // Profile, settings, reports
        add("POST", "sync_profile", this::syncProfile);
        add("GET", "get_user_profile_v2", this::userProfile);
        add("GET", "get_sync_settings", c -> sample("sync_settings"));
        add("POST", "add_accounts", keep("add_accounts"));
        add("PUT", "pong_v2", keep("pong_v2"));
        add("POST", "rules_hit", keep("rules_hit"));
        add("POST", "report_sms", keep("report_sms"));
        add("POST", "report_refund_link_changed", keep("report_refund_link_changed"));
        add("POST", "report_missed_refund_link", keep("report_missed_refund_link"));
        add("GET", "generate_report_v2", this::generateReport);
        add("GET", "get_latest_version", this::latestRules);
        add("GET", "refund_pos_mapping", c -> sample("refund_pos_mapping"));
        add("GET", "get_content_url", c -> sample("content_urls"));
        add("GET", "get_forex_rate", this::forexRate);
        // Merchants and remitters
        add("POST", "checkin_merchant", c -> { keep("checkin_merchant").handle(c); return c.body; });
        add("POST", "hybrid_search_merchant", this::hybridSearch);
        add("POST", "remitter_search", this::remitterSearch);
        add("POST", "remitter_change_category", this::remitterChange);
        // Sign-in by OTP or Truecaller
        add("GET", "otp_get", this::otpGet);
        add("POST", "otp_validate_v3", this::otpValidate);
        add("POST", "validate_truecaller_identity", this::truecaller);
        add("POST", "auth_refresh_token", c -> object("access_token", token(c)));
        // Line of credit
        add("POST", "loc_get_set", this::locGetSet);
        add("POST", "get_loc_config", c -> sample("loc_config"));
        add("POST", "get_drawdowns", c -> sample("drawdowns"));
        add("POST", "get_prepayment", c -> sample("prepayment"));
        add("POST", "update_repayment", c -> { keep("update_repayment").handle(c); return object("acknowledgementNumber", "ACK" + Math.abs(c.body.toString().hashCode())); });
        // Home screen, W369, pay later, personal loan, FD
        add("GET", "get_homescreen_cards", c -> sample("homescreen_cards"));
        add("GET", "get_w369_config", c -> sample("w369_config"));
        add("GET", "get_w369_merchant_config", c -> sample("w369_merchant_config"));
        add("GET", "get_w369_promotions", c -> sample("w369_promotions"));
        add("GET", "w369_amazon_card_config", c -> sample("w369_amazon_card_config"));
        add("POST", "w369_get_user_id", this::w369UserId);
        add("POST", "w369_line_registration", c -> { keep("w369_line_registration").handle(c); return sample("w369_line_registration"); });
        add("POST", "search_w369_merchant", this::w369Search);
        add("POST", "search_w369_merchant_by_tags", this::w369Search);
        add("POST", "pay_later_day_zero_sms_backup", c -> {
            keep("pay_later_day_zero_sms_backup").handle(c);
            JsonObject accepted = new JsonObject();
            accepted.addProperty("success", c.body.has("smsData"));
            return accepted;
        });
        add("GET", "get_balances_and_dues", c -> axio(sample("pay_later_balances")));
        add("GET", "get_pay_later_tranche_list", c -> axio(sample("pay_later_tranches")));
        add("GET", "get_pay_later_tranche_details", c -> axio(byId(sample("pay_later_tranche_details"), c.required("trancheId"))));
        add("GET", "get_pl_config", c -> axio(sample("pl_config")));
        add("GET", "get_pl_app_details", c -> axio(sample("pl_app_details")));
        add("POST", "get_pl_tranche_details", c -> axio(byId(sample("pl_tranche_details"), c.bodyString("tranche_id"))));
        add("POST", "get_pl_passbook", c -> axio(sample("pl_passbook")));
        add("POST", "get_pl_app_registration_url", c -> axio(sample("pl_registration_urls")));
        add("GET", "get_pl_doc_download_link", c -> axio(object("download_link", "http://localhost/pl/" + c.required("app_id") + "/" + c.required("document_id"))));
        add("GET", "get_fd_landing_page_config", c -> axio(sample("fd_landing_page")));
        add("GET", "get_fd_config", c -> axio(sample("fd_config")));
        add("GET", "initiate_fd_customer", c -> axio(object("customer_id", "FD-" + Math.abs(c.account.hashCode()))));
    }

    private void add(String method, String path, Handler handler) {
        mHandlers.put(method + " " + path, handler);
    }

    Handler handler(String method, String path) {
        return mHandlers.get(method + " " + path);
    }

    private Account account(Call c) {
        return mAccounts.computeIfAbsent(c.account, a -> new Account());
    }

    /** What was kept of a call kind for this account (for the tests and for later answers). */
    synchronized List<JsonElement> kept(String account, String kind) {
        Account a = mAccounts.get(account);
        return a == null || !a.kept.containsKey(kind) ? new ArrayList<>() : new ArrayList<>(a.kept.get(kind));
    }

    private Handler keep(String kind) {
        return c -> {
            account(c).kept.computeIfAbsent(kind, k -> new ArrayList<>()).add(c.body);
            return null;
        };
    }

    private JsonElement sample(String key) {
        JsonElement e = mData.object("axio").get(key);
        return e == null ? new JsonObject() : e.deepCopy();
    }

    private static JsonElement found(JsonElement e) throws ApiException {
        if (e == null) throw new ApiException(404, "Not found");
        return e;
    }

    private static JsonElement byId(JsonElement map, String id) throws ApiException {
        return found(map.isJsonObject() && id != null ? map.getAsJsonObject().get(id) : null);
    }

    private static JsonObject axio(JsonElement response) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("response", response);
        return o;
    }

    private static JsonObject object(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static long now() {
        return System.currentTimeMillis() * 1000;
    }

    // Groups

    private JsonElement groupSave(Call c) throws ApiException {
        String uuid = c.bodyString("uuid");
        if (uuid == null) uuid = UUID.randomUUID().toString();
        long time = now();
        JsonObject group = c.body.deepCopy();
        group.addProperty("uuid", uuid);
        group.addProperty("last_updated_at", time);
        if (!group.has("creation_date")) group.addProperty("creation_date", time);
        if (!group.has("deleted")) group.addProperty("deleted", false);
        account(c).groups.put(uuid, group);
        JsonObject reply = new JsonObject();
        reply.addProperty("group_uuid", uuid);
        reply.addProperty("last_sync_time", time);
        return reply;
    }

    private JsonElement groupsGet(Call c) {
        long since = parseLong(c.param("last_sync_time"));
        JsonArray groups = new JsonArray();
        for (JsonObject g : account(c).groups.values()) {
            if (g.get("last_updated_at").getAsLong() > since) groups.add(g);
        }
        JsonObject reply = new JsonObject();
        reply.add("groups", groups);
        reply.addProperty("last_sync_time", now());
        return reply;
    }

    private JsonElement groupGet(Call c) throws ApiException {
        String uuid = c.required("group_uuid");
        JsonObject group = (JsonObject) found(account(c).groups.get(uuid));
        long since = parseLong(c.param("last_sync_time"));
        JsonArray txns = new JsonArray();
        List<JsonObject> all = account(c).groupTxns.getOrDefault(uuid, new ArrayList<>());
        for (JsonObject t : all) {
            if (t.get("updated_at").getAsLong() > since) txns.add(t);
        }
        JsonObject reply = new JsonObject();
        reply.add("transactions", txns);
        putBalances(reply, group, all, c.store.user(c.account).mobileNumber);
        reply.addProperty("last_sync_time", now());
        return reply;
    }

    /**
     * The balances as the endpoints' group.get works them out (GroupEndpoints.putBalances): each
     * member's net is what they paid for split transactions less their shares, plus settlements
     * they paid less those they received; the caller's figures go in caller_balances, and
     * magic_balances pairs those below zero off with those above, largest first.
     */
    private static void putBalances(JsonObject reply, JsonObject group, List<JsonObject> txns, String number) {
        double total = 0, share = 0, contributed = 0, settled = 0, received = 0;
        Map<String, Double> net = new LinkedHashMap<>();
        Map<String, JsonElement> users = new LinkedHashMap<>();
        if (group.has("members")) {
            for (JsonElement member : group.getAsJsonArray("members")) users.put(mobile(member), member);
        }
        for (JsonObject t : txns) {
            if ((t.has("deleted") && t.get("deleted").getAsBoolean()) || !t.has("owner") || !t.has("amount")) continue;
            String owner = mobile(t.get("owner"));
            double amount = t.get("amount").getAsDouble();
            users.putIfAbsent(owner, t.get("owner"));
            String type = t.has("obj_type") ? t.get("obj_type").getAsString() : "";
            if (type.equals("split_transaction")) {
                total += amount;
                net.merge(owner, amount, Double::sum);
                if (owner.equals(number)) contributed += amount;
                if (t.has("splits")) {
                    for (JsonElement split : t.getAsJsonArray("splits")) {
                        double part = split.getAsJsonObject().has("amount") ? split.getAsJsonObject().get("amount").getAsDouble() : 0;
                        net.merge(mobile(split), -part, Double::sum);
                        if (mobile(split).equals(number)) share += part;
                    }
                }
            } else if (type.equals("split_settlement") && t.has("receiver")) {
                String receiver = mobile(t.get("receiver"));
                users.putIfAbsent(receiver, t.get("receiver"));
                net.merge(owner, amount, Double::sum);
                net.merge(receiver, -amount, Double::sum);
                if (owner.equals(number)) settled += amount;
                if (receiver.equals(number)) received += amount;
            }
        }
        JsonArray balances = new JsonArray();
        Map<String, Double> left = new LinkedHashMap<>(net);
        while (true) {
            String debtor = null, creditor = null;
            for (Map.Entry<String, Double> e : left.entrySet()) {
                if (e.getValue() < -0.005 && (debtor == null || e.getValue() < left.get(debtor))) debtor = e.getKey();
                if (e.getValue() > 0.005 && (creditor == null || e.getValue() > left.get(creditor))) creditor = e.getKey();
            }
            if (debtor == null || creditor == null) break;
            double amount = Math.min(-left.get(debtor), left.get(creditor));
            left.put(debtor, left.get(debtor) + amount);
            left.put(creditor, left.get(creditor) - amount);
            JsonObject balance = new JsonObject();
            balance.addProperty("amount", round(amount));
            balance.add("m_from", users.get(debtor));
            balance.add("m_to", users.get(creditor));
            balances.add(balance);
        }
        JsonObject caller = new JsonObject();
        caller.addProperty("your_share", round(share));
        caller.addProperty("you_contributed", round(contributed));
        caller.addProperty("you_settled", round(settled));
        caller.addProperty("you_received", round(received));
        caller.addProperty("you_owe", round(share - contributed - settled + received));
        reply.add("caller_balances", caller);
        reply.addProperty("group_total", round(total));
        reply.add("magic_balances", balances);
    }

    private static String mobile(JsonElement user) {
        return user.getAsJsonObject().get("mobile_number").getAsString();
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private JsonElement txnSave(Call c) throws ApiException {
        String group = c.bodyString("group_uuid");
        if (group == null || !account(c).groups.containsKey(group)) throw new ApiException(404, "No such group");
        JsonObject txn = c.body.deepCopy();
        String uuid = c.bodyString("obj_uuid");
        if (uuid == null) uuid = UUID.randomUUID().toString();
        txn.addProperty("obj_uuid", uuid);
        txn.addProperty("updated_at", now());
        List<JsonObject> txns = account(c).groupTxns.computeIfAbsent(group, g -> new ArrayList<>());
        txns.removeIf(t -> t.get("obj_uuid").getAsString().equals(txn.get("obj_uuid").getAsString()));
        txns.add(txn);
        account(c).groups.get(group).addProperty("last_updated_at", now());
        JsonObject reply = new JsonObject();
        reply.addProperty("group_uuid", group);
        reply.addProperty("last_sync_time", now());
        return reply;
    }

    private JsonElement settle(Call c) throws ApiException {
        JsonObject settle = c.body.deepCopy();
        if (!settle.has("obj_uuid")) settle.addProperty("obj_uuid", UUID.randomUUID().toString());
        JsonObject txn = settle.deepCopy();
        txn.addProperty("obj_type", "settle");
        if (settle.has("group_uuid") && account(c).groups.containsKey(settle.get("group_uuid").getAsString())) {
            txn.addProperty("updated_at", now());
            account(c).groupTxns.computeIfAbsent(settle.get("group_uuid").getAsString(), g -> new ArrayList<>()).add(txn);
        }
        return settle;
    }

    private JsonElement settleReminder(Call c) {
        JsonElement to = c.body.get("reminder_to");
        String number = to != null && to.isJsonObject() && to.getAsJsonObject().has("mobile_number")
                ? to.getAsJsonObject().get("mobile_number").getAsString() : null;
        if (number != null) {
            String message = c.bodyString("user_message");
            c.store.send("push", number, message == null || message.isEmpty() ? "Reminder to settle up" : message);
        }
        return keepAnd(c, "split_settle_reminder");
    }

    private JsonElement keepAnd(Call c, String kind) {
        account(c).kept.computeIfAbsent(kind, k -> new ArrayList<>()).add(c.body);
        return null;
    }

    // Files and backup

    private JsonElement fileUpload(Call c) throws ApiException {
        JsonObject file = c.body.deepCopy();
        String name = c.bodyString("file_name");
        if (name == null) {
            name = UUID.randomUUID().toString();
            file.addProperty("file_name", name);
        }
        file.addProperty("id_", name);
        account(c).files.put(name, file);
        return file;
    }

    private JsonElement backupSet(Call c) throws ApiException {
        Account a = account(c);
        JsonElement data = c.body.get("data");
        if (data == null || !data.isJsonArray()) throw new ApiException(400, "Missing data");
        for (JsonElement e : data.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            a.backup.put(o.get("otype").getAsString() + "/" + o.get("uuid").getAsString(), o);
        }
        a.backupDevice = c.bodyString("device_uuid");
        a.backupTime = System.currentTimeMillis();
        return null;
    }

    private JsonElement backupGet(Call c) {
        List<String> otypes = new ArrayList<>();
        JsonElement types = c.body.get("otypes");
        if (types != null && types.isJsonArray()) for (JsonElement t : types.getAsJsonArray()) otypes.add(t.getAsString());
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject o : account(c).backup.values()) {
            if (otypes.isEmpty() || otypes.contains(o.get("otype").getAsString())) all.add(o);
        }
        int start = (int) parseLong(c.bodyString("cursor"));
        int pageSize = (int) mData.number("backup_page_size", 100);
        JsonArray page = new JsonArray();
        for (int i = start; i < all.size() && i < start + pageSize; i++) page.add(all.get(i));
        int next = Math.min(all.size(), start + pageSize);
        JsonObject reply = new JsonObject();
        reply.add("data", page);
        reply.addProperty("more", next < all.size());
        reply.addProperty("cursor", String.valueOf(next));
        reply.addProperty("mobile_number", c.store.user(c.account).mobileNumber);
        return reply;
    }

    private JsonElement backupCheck(Call c) {
        Account a = account(c);
        long txns = a.backup.keySet().stream().filter(k -> k.startsWith("Transaction/")).count();
        JsonObject reply = new JsonObject();
        reply.addProperty("backup_available", !a.backup.isEmpty());
        reply.addProperty("sms_count", txns);
        reply.addProperty("mobile_number", c.store.user(c.account).mobileNumber);
        if (a.backupTime > 0) reply.addProperty("backup_update_time", new DateTime(a.backupTime).toStringRfc3339());
        if (a.profile != null && a.profile.has("pfm_profile_id")) reply.add("backup_pfm_profile_id", a.profile.get("pfm_profile_id"));
        return reply;
    }

    // Profile and reports

    private JsonElement syncProfile(Call c) {
        Account a = account(c);
        a.profile = c.body.deepCopy();
        if (!a.profile.has("pfm_profile_id")) a.profile.addProperty("pfm_profile_id", "pfm-" + Math.abs(c.account.hashCode()));
        JsonObject reply = new JsonObject();
        reply.add("pfm_profile_id", a.profile.get("pfm_profile_id"));
        reply.addProperty("profile_id", c.account);
        reply.addProperty("mobile_number", c.store.user(c.account).mobileNumber);
        reply.addProperty("is_active", true);
        reply.addProperty("app_update_available", false);
        return reply;
    }

    private JsonElement userProfile(Call c) throws ApiException {
        String id = c.required("pfm_profile_id");
        Account a = account(c);
        JsonObject reply = new JsonObject();
        reply.addProperty("pfm_profile_id", id);
        long txns = a.backup.keySet().stream().filter(k -> k.startsWith("Transaction/")).count();
        long stmts = a.backup.keySet().stream().filter(k -> k.startsWith("Statement/")).count();
        long events = a.backup.keySet().stream().filter(k -> k.startsWith("Event/")).count();
        reply.addProperty("transaction_count", txns);
        reply.addProperty("statement_count", stmts);
        reply.addProperty("event_count", events);
        if (a.profile != null) reply.addProperty("profile_attrs", a.profile.toString());
        return reply;
    }

    private JsonElement generateReport(Call c) throws ApiException {
        String number = c.store.user(c.account).mobileNumber;
        c.store.send("mail", c.account, "Your report (" + c.param("start_date") + " to " + c.param("end_date") + ") for " + number);
        return null;
    }

    private JsonElement latestRules(Call c) {
        long have = parseLong(c.param("rules_version"));
        JsonObject rules = mData.object("axio").getAsJsonObject("rules");
        return rules != null && rules.has("version") && rules.get("version").getAsLong() > have ? rules : null;
    }

    private JsonElement forexRate(Call c) throws ApiException {
        String currency = c.required("currency").toUpperCase(Locale.US);
        JsonObject rates = mData.object("forex_rates");
        if (!rates.has(currency)) throw new ApiException(404, "No rate for " + currency);
        JsonObject reply = new JsonObject();
        reply.addProperty("currency", currency);
        reply.add("inr_rate", rates.get(currency));
        return reply;
    }

    // Merchants and remitters

    private JsonElement hybridSearch(Call c) {
        JsonArray asked = c.body.has("merchants") ? c.body.getAsJsonArray("merchants") : new JsonArray();
        JsonArray known = mData.object("axio").has("merchants") ? mData.object("axio").getAsJsonArray("merchants") : new JsonArray();
        JsonArray answered = new JsonArray();
        for (JsonElement e : asked) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            String pos = m.has("posname") ? m.get("posname").getAsString().toLowerCase(Locale.US) : "";
            for (JsonElement k : known) {
                JsonObject km = k.getAsJsonObject();
                if (!pos.isEmpty() && pos.contains(km.get("posname").getAsString().toLowerCase(Locale.US))) {
                    for (Map.Entry<String, JsonElement> f : km.entrySet()) if (!f.getKey().equals("posname")) m.add(f.getKey(), f.getValue());
                }
            }
            answered.add(m);
        }
        JsonObject reply = new JsonObject();
        reply.add("merchants", answered);
        return reply;
    }

    private JsonElement remitterSearch(Call c) {
        JsonArray asked = c.body.has("remitters") ? c.body.getAsJsonArray("remitters") : new JsonArray();
        JsonArray answered = new JsonArray();
        for (JsonElement e : asked) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            JsonObject changed = r.has("posname") ? account(c).remitterCategories.get(r.get("posname").getAsString()) : null;
            if (changed != null && changed.has("new_category")) r.add("category", changed.get("new_category"));
            answered.add(r);
        }
        JsonObject reply = new JsonObject();
        reply.add("remitters", answered);
        return reply;
    }

    private JsonElement remitterChange(Call c) throws ApiException {
        String pos = c.bodyString("posname");
        if (pos == null) throw new ApiException(400, "Missing posname");
        account(c).remitterCategories.put(pos, c.body);
        return null;
    }

    // Sign-in

    private JsonElement otpGet(Call c) throws ApiException {
        String number = c.required("mobile_number");
        String otp = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        c.store.otps.put(number, new BackendStore.PendingOtp(otp, c.param("name"), null));
        c.store.send(Boolean.parseBoolean(c.param("voice")) ? "call" : "sms", number, otp + " is your verification code");
        return null;
    }

    private JsonElement otpValidate(Call c) throws ApiException {
        String number = c.required("mobile_number");
        BackendStore.PendingOtp pending = c.store.otps.get(number);
        boolean valid = pending != null && pending.otp.equals(c.param("otp"));
        if (valid) {
            c.store.otps.remove(number);
            c.store.user(c.account).mobileNumber = number;
        }
        return signedIn(c, number, valid);
    }

    private JsonElement truecaller(Call c) throws ApiException {
        String number = c.required("mobile_number");
        boolean valid = c.param("payload") != null && c.param("signature") != null;
        if (valid) c.store.user(c.account).mobileNumber = number;
        return signedIn(c, number, valid);
    }

    private JsonElement signedIn(Call c, String number, boolean valid) {
        JsonObject reply = new JsonObject();
        reply.addProperty("valid", valid);
        reply.addProperty("mobile_number", number);
        if (valid) {
            reply.addProperty("access_token", token(c));
            reply.addProperty("refresh_token", UUID.randomUUID().toString());
            reply.addProperty("profile_id", c.account);
        }
        return reply;
    }

    private static String token(Call c) {
        return "axio-" + Math.abs((c.account + ":" + System.nanoTime()).hashCode());
    }

    // Line of credit, W369

    private JsonElement locGetSet(Call c) {
        Account a = account(c);
        if (a.locMessage == null) a.locMessage = sample("loc_message").getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : c.body.entrySet()) {
            if (!e.getValue().isJsonNull()) a.locMessage.add(e.getKey(), e.getValue());
        }
        return a.locMessage;
    }

    private JsonElement w369UserId(Call c) {
        Account a = account(c);
        if (a.w369UserId == null) a.w369UserId = "w369-" + UUID.randomUUID();
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("user_id", a.w369UserId);
        reply.addProperty("user_id_ct", a.w369UserId);
        return reply;
    }

    /**
     * The sample merchants whose name or category the request names (its categoryList or tagList),
     * grouped by category as ApiW369MWalnut369SearchMerchantResponse ("results": category, merchants).
     */
    /**
     * Merchants whose category is one of categoryList or whose name contains one of its terms, or
     * (search by tags) whose tags hold one of tagList; the matches from offset, at most size of them,
     * by category.
     */
    private JsonElement w369Search(Call c) {
        List<String> terms = new ArrayList<>();
        for (String list : new String[]{"categoryList", "tagList"}) {
            if (c.body.has(list)) {
                for (JsonElement term : c.body.getAsJsonArray(list)) terms.add(term.getAsString().toLowerCase(Locale.US));
            }
        }
        boolean byTags = c.body.has("tagList");
        long offset = c.body.has("offset") ? c.body.get("offset").getAsLong() : 0;
        long size = c.body.has("size") ? c.body.get("size").getAsLong() : Long.MAX_VALUE;
        Map<String, JsonArray> byCategory = new LinkedHashMap<>();
        JsonElement config = mData.object("axio");
        JsonArray all = config.isJsonObject() && config.getAsJsonObject().has("w369_merchants")
                ? config.getAsJsonObject().getAsJsonArray("w369_merchants") : new JsonArray();
        long index = 0;
        for (JsonElement m : all) {
            JsonObject o = m.getAsJsonObject();
            String name = o.has("name") ? o.get("name").getAsString().toLowerCase(Locale.US) : "";
            String category = o.has("category") ? o.get("category").getAsString() : "";
            List<String> tags = new ArrayList<>();
            if (o.has("tags")) for (JsonElement tag : o.getAsJsonArray("tags")) tags.add(tag.getAsString().toLowerCase(Locale.US));
            boolean matches = false;
            for (String term : terms) {
                matches |= byTags ? tags.contains(term) : term.equals(category.toLowerCase(Locale.US)) || name.contains(term);
            }
            if (matches && index++ >= offset && index - offset <= size) {
                JsonObject merchant = o.deepCopy();
                merchant.remove("category");
                JsonArray categories = new JsonArray();
                categories.add(category);
                merchant.add("categories", categories);
                byCategory.computeIfAbsent(category, k -> new JsonArray()).add(merchant);
            }
        }
        JsonArray results = new JsonArray();
        for (Map.Entry<String, JsonArray> e : byCategory.entrySet()) {
            JsonObject result = new JsonObject();
            result.addProperty("category", e.getKey());
            result.add("merchants", e.getValue());
            results.add(result);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "success");
        reply.add("results", results);
        return reply;
    }

    private static long parseLong(String s) {
        try {
            return s == null || s.isEmpty() ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
