/*
 * Part of the stand-in for the program's backend: groups and split expenses (group, groups,
 * transaction, comment, split) and the files the app attaches to them (file). Members are known
 * by mobile number, so these calls need the caller's number verified by OTP. A group's sync times
 * count microseconds; entries carry creation_date in seconds and updated_at in milliseconds, as
 * the app reads them. Balances are worked out from the split transactions and settlements posted.
 * Settle reminders, and each change to a group's entries, go to the server's outbox as the push
 * messages they would be, addressed to the members' numbers.
 */
package com.appspot.walnut_backend_2014.server;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMBSGenericObject;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMBalance;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMFile;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroup;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroupInfo;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroups;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMultiSettle;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPersonBalances;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSettle;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplit;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplitSettleReminder;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplitUser;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMTransaction;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class GroupEndpoints {

    void register(BackendServer server) {
        server.add("POST", "group_create", this::groupCreate);
        server.add("POST", "group_update", this::groupUpdate);
        server.add("GET", "group_get", this::groupGet);
        server.add("GET", "groups_get", this::groupsGet);
        server.add("POST", "transaction_add", call -> addEntry(call, "split_transaction"));
        server.add("POST", "transaction_update", this::updateEntry);
        server.add("POST", "comment_add", call -> addEntry(call, "split_comment"));
        server.add("POST", "comment_update", this::updateEntry);
        server.add("POST", "split_settle", this::settle);
        server.add("POST", "split_settle_multi", this::settleMulti);
        server.add("POST", "split_settle_reminder", this::settleReminder);
        server.add("POST", "file_upload", this::fileUpload);
        server.add("GET", "file_download", this::fileDownload);
    }

    // ---- groups ----

    private Object groupCreate(ApiCall call) throws ApiException {
        String number = call.number();
        WalnutMGroup group = call.body(WalnutMGroup.class);
        if (group.getName() == null || group.getMembers() == null) {
            throw new ApiException(400, "A group needs a name and members");
        }
        String uuid = group.getUuid() != null ? group.getUuid() : UUID.randomUUID().toString();
        if (call.store.groups.containsKey(uuid)) {
            throw new ApiException(400, "Group exists");
        }
        if (group.getOwner() == null) {
            group.setOwner(splitUser(number, call.user().name));
        }
        long now = call.store.nextMicros();
        group.setUuid(uuid);
        group.setDeleted(false);
        group.set("creation_date", now);
        group.set("last_updated_at", now);
        call.store.groups.put(uuid, new BackendStore.Group(group, now));
        return generic(Fields.string(group, "device_uuid"), uuid, now, number);
    }

    /** Renames, changes members or the private flag, or deletes (deleted: true). */
    private Object groupUpdate(ApiCall call) throws ApiException {
        String number = call.number();
        WalnutMGroup update = call.body(WalnutMGroup.class);
        BackendStore.Group stored = visibleGroup(call, update.getUuid(), number);
        long now = call.store.nextMicros();
        WalnutMGroup group = stored.group;
        if (update.getDeleted() != null && update.getDeleted()) {
            group.setDeleted(true);
        } else {
            if (update.getName() != null) {
                group.setName(update.getName());
            }
            if (update.getMembers() != null) {
                group.setMembers(update.getMembers());
            }
            if (update.getPrivate() != null) {
                group.setPrivate(update.getPrivate());
            }
            if (update.get("silent") != null) {
                group.set("silent", update.get("silent"));
            }
        }
        group.set("last_updated_at", now);
        stored.version = now;
        return generic(Fields.string(update, "device_uuid"), group.getUuid(), now, number);
    }

    /** The caller's groups changed after last_sync_time. */
    private Object groupsGet(ApiCall call) throws ApiException {
        String number = call.number();
        long since = call.longParam("last_sync_time", 0);
        long syncTime = since;
        List<WalnutMGroup> groups = new ArrayList<>();
        for (BackendStore.Group stored : call.store.groups.values()) {
            long updated = stored.group.getLastUpdatedAt();
            if (isMember(stored.group, number) && updated > since) {
                groups.add(stored.group.clone());
                syncTime = Math.max(syncTime, updated);
            }
        }
        WalnutMGroups result = new WalnutMGroups();
        result.set("groups", groups);
        result.set("last_sync_time", syncTime);
        result.set("reload", false);
        return result;
    }

    /** Entries changed after last_sync_time, with the balances of the whole group. */
    private Object groupGet(ApiCall call) throws ApiException {
        String number = call.number();
        BackendStore.Group stored = visibleGroup(call, call.required("group_uuid"), number);
        long since = call.longParam("last_sync_time", 0);
        List<WalnutMTransaction> changed = new ArrayList<>();
        for (Map.Entry<String, WalnutMTransaction> entry : stored.entries.entrySet()) {
            if (stored.entryVersion.get(entry.getKey()) > since) {
                changed.add(entry.getValue().clone());
            }
        }
        WalnutMGroupInfo result = new WalnutMGroupInfo();
        result.set("transactions", changed);
        result.set("last_sync_time", stored.version);
        result.set("reload", false);
        putBalances(result, stored, number);
        return result;
    }

    /**
     * Each member's net: paid for split transactions, less their share, plus settlements they
     * paid, less settlements they received. Those below zero owe those above zero; magic_balances
     * pairs them off, largest first.
     */
    private static void putBalances(WalnutMGroupInfo result, BackendStore.Group stored, String number) {
        double total = 0, share = 0, contributed = 0, settled = 0, received = 0;
        Map<String, Double> net = new LinkedHashMap<>();
        Map<String, WalnutMSplitUser> users = new LinkedHashMap<>();
        for (WalnutMSplitUser member : stored.group.getMembers()) {
            users.put(member.getMobileNumber(), member);
        }
        for (WalnutMTransaction entry : stored.entries.values()) {
            if ((entry.getDeleted() != null && entry.getDeleted()) || entry.getOwner() == null
                    || entry.getAmount() == null) {
                continue;
            }
            String owner = entry.getOwner().getMobileNumber();
            double amount = entry.getAmount();
            rememberUser(users, entry.getOwner());
            if ("split_transaction".equals(entry.getObjType())) {
                total += amount;
                add(net, owner, amount);
                if (owner.equals(number)) {
                    contributed += amount;
                }
                if (entry.getSplits() != null) {
                    for (WalnutMSplit split : entry.getSplits()) {
                        double part = split.getAmount() == null ? 0 : split.getAmount();
                        add(net, split.getMobileNumber(), -part);
                        if (number.equals(split.getMobileNumber())) {
                            share += part;
                        }
                    }
                }
            } else if ("split_settlement".equals(entry.getObjType()) && entry.getReceiver() != null) {
                String receiver = entry.getReceiver().getMobileNumber();
                rememberUser(users, entry.getReceiver());
                add(net, owner, amount);
                add(net, receiver, -amount);
                if (owner.equals(number)) {
                    settled += amount;
                }
                if (receiver.equals(number)) {
                    received += amount;
                }
            }
        }

        List<WalnutMBalance> balances = new ArrayList<>();
        Map<String, Double> left = new LinkedHashMap<>(net);
        while (true) {
            String debtor = null, creditor = null;
            for (Map.Entry<String, Double> entry : left.entrySet()) {
                if (entry.getValue() < -0.005 && (debtor == null || entry.getValue() < left.get(debtor))) {
                    debtor = entry.getKey();
                }
                if (entry.getValue() > 0.005 && (creditor == null || entry.getValue() > left.get(creditor))) {
                    creditor = entry.getKey();
                }
            }
            if (debtor == null || creditor == null) {
                break;
            }
            double amount = Math.min(-left.get(debtor), left.get(creditor));
            left.put(debtor, left.get(debtor) + amount);
            left.put(creditor, left.get(creditor) - amount);
            balances.add(new WalnutMBalance().setAmount(round(amount))
                    .setMFrom(users.get(debtor)).setMTo(users.get(creditor)));
        }

        WalnutMPersonBalances caller = new WalnutMPersonBalances();
        caller.set("your_share", round(share));
        caller.set("you_contributed", round(contributed));
        caller.set("you_settled", round(settled));
        caller.set("you_received", round(received));
        caller.set("you_owe", round(share - contributed - settled + received));
        result.set("caller_balances", caller);
        result.set("group_total", round(total));
        result.set("magic_balances", balances);
    }

    private static void rememberUser(Map<String, WalnutMSplitUser> users, WalnutMSplitUser user) {
        if (!users.containsKey(user.getMobileNumber())) {
            users.put(user.getMobileNumber(), user);
        }
    }

    private static void add(Map<String, Double> net, String number, double amount) {
        Double value = net.get(number);
        net.put(number, (value == null ? 0 : value) + amount);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    // ---- entries: split transactions, comments, settlements ----

    /** Answers the entry's creation time in seconds, which the app takes as its date. */
    private Object addEntry(ApiCall call, String defaultType) throws ApiException {
        String number = call.number();
        WalnutMTransaction entry = call.body(WalnutMTransaction.class);
        BackendStore.Group stored = visibleGroup(call, entry.getGroupUuid(), number);
        if (entry.getObjType() == null) {
            entry.setObjType(defaultType);
        }
        if (entry.getObjUuid() == null) {
            entry.setObjUuid(UUID.randomUUID().toString());
        }
        if (entry.getAddedBy() == null) {
            entry.setAddedBy(splitUser(number, call.user().name));
        }
        long seconds = System.currentTimeMillis() / 1000;
        entry.set("creation_date", seconds);
        putEntry(call, stored, entry);
        return generic(Fields.string(entry, "device_uuid"), stored.group.getUuid(), seconds, number);
    }

    /** Replaces an entry (deleted: true removes it for everyone), keeping its creation date. */
    private Object updateEntry(ApiCall call) throws ApiException {
        String number = call.number();
        WalnutMTransaction update = call.body(WalnutMTransaction.class);
        BackendStore.Group stored = visibleGroup(call, update.getGroupUuid(), number);
        WalnutMTransaction previous = stored.entries.get(update.getObjUuid());
        if (previous == null) {
            throw new ApiException(404, "No such entry in the group");
        }
        update.set("creation_date", previous.getCreationDate());
        if (update.getAddedBy() == null) {
            update.setAddedBy(previous.getAddedBy());
        }
        if (update.getObjType() == null) {
            update.setObjType(previous.getObjType());
        }
        putEntry(call, stored, update);
        return null;
    }

    private void putEntry(ApiCall call, BackendStore.Group stored, WalnutMTransaction entry) {
        long version = call.store.nextMicros();
        if (entry.getDeleted() == null) {
            entry.setDeleted(false);
        }
        boolean added = !stored.entries.containsKey(entry.getObjUuid());
        entry.set("updated_at", version / 1000);
        stored.entries.put(entry.getObjUuid(), entry);
        stored.entryVersion.put(entry.getObjUuid(), version);
        stored.version = version;
        // The group counts as changed, so the members' next groups.get fetches it again.
        stored.group.set("last_updated_at", version);
        pushToOtherMembers(call, stored, entry, added);
    }

    /**
     * The push the other members' phones get for a change to the group's entries: txn_add,
     * comment_add, txn_updated, txn_delete, comment_delete or settled, with the group and a line
     * saying what happened (the body of the app's notification template).
     */
    private static void pushToOtherMembers(ApiCall call, BackendStore.Group stored, WalnutMTransaction entry, boolean added) {
        BackendStore.User caller = call.user();
        String who = caller.name != null ? caller.name : caller.mobileNumber;
        boolean comment = "split_comment".equals(entry.getObjType());
        String what = comment ? "a comment" : entry.getPosname() != null ? entry.getPosname() : "a spend";
        String command;
        String message;
        if ("split_settlement".equals(entry.getObjType())) {
            command = "settled";
            message = who + " recorded a settlement of Rs " + entry.getAmount();
        } else if (entry.getDeleted()) {
            command = comment ? "comment_delete" : "txn_delete";
            message = who + " deleted " + what;
        } else if (added) {
            command = comment ? "comment_add" : "txn_add";
            message = comment ? who + ": " + entry.getNotes() : who + " added " + what + " (Rs " + entry.getAmount() + ")";
        } else {
            command = "txn_updated";
            message = who + " updated " + what;
        }
        JsonObject body = new JsonObject();
        body.addProperty("text", message);
        body.add("parameters", new JsonObject());
        JsonObject template = new JsonObject();
        template.add("body", body);
        JsonObject push = new JsonObject();
        push.addProperty("push_command", command);
        push.addProperty("group_uuid", stored.group.getUuid());
        push.addProperty("new_template", template.toString());
        for (WalnutMSplitUser member : stored.group.getMembers()) {
            if (!member.getMobileNumber().equalsIgnoreCase(caller.mobileNumber)) {
                call.store.send("push", member.getMobileNumber(), push.toString());
            }
        }
    }

    private Object settle(ApiCall call) throws ApiException {
        String number = call.number();
        addSettlement(call, call.body(WalnutMSettle.class), number);
        return null;
    }

    private Object settleMulti(ApiCall call) throws ApiException {
        String number = call.number();
        WalnutMMultiSettle multi = call.body(WalnutMMultiSettle.class);
        List<WalnutMSettle> settles = Fields.list(multi, "group_settle", WalnutMSettle.class);
        if (settles != null) {
            for (WalnutMSettle settle : settles) {
                if (settle.get("settle_from") == null) {
                    settle.set("settle_from", multi.get("settle_from"));
                }
                if (settle.get("settle_to") == null) {
                    settle.set("settle_to", multi.get("settle_to"));
                }
                addSettlement(call, settle, number);
            }
        }
        return null;
    }

    /** A settlement is posted to its group as an entry from the payer (owner) to the receiver. */
    private void addSettlement(ApiCall call, WalnutMSettle settle, String number) throws ApiException {
        String groupUuid = Fields.string(settle, "group_uuid");
        BackendStore.Group stored = visibleGroup(call, groupUuid, number);
        WalnutMSplitUser from = Fields.get(settle, "settle_from", WalnutMSplitUser.class);
        WalnutMSplitUser to = Fields.get(settle, "settle_to", WalnutMSplitUser.class);
        if (from == null || to == null) {
            throw new ApiException(400, "A settlement needs settle_from and settle_to");
        }
        String objUuid = Fields.string(settle, "obj_uuid");
        Long txnDate = Fields.number(settle, "txn_date");
        WalnutMTransaction entry = new WalnutMTransaction()
                .setObjUuid(objUuid != null ? objUuid : UUID.randomUUID().toString())
                .setObjType("split_settlement")
                .setGroupUuid(groupUuid)
                .setOwner(from)
                .setAddedBy(splitUser(number, call.user().name))
                .setAmount(Fields.decimal(settle, "amount"))
                .setTxnUuid(Fields.string(settle, "txn_uuid"))
                .setTxnDate(txnDate != null ? txnDate : System.currentTimeMillis());
        entry.set("receiver", to);
        entry.set("creation_date", System.currentTimeMillis() / 1000);
        putEntry(call, stored, entry);
    }

    private Object settleReminder(ApiCall call) throws ApiException {
        String number = call.number();
        WalnutMSplitSettleReminder reminder = call.body(WalnutMSplitSettleReminder.class);
        List<String> groupUuids = new ArrayList<>();
        if (Fields.string(reminder, "group_uuid") != null) {
            groupUuids.add(Fields.string(reminder, "group_uuid"));
        }
        if (Fields.list(reminder, "group_uuids", String.class) != null) {
            groupUuids.addAll(Fields.list(reminder, "group_uuids", String.class));
        }
        for (String uuid : groupUuids) {
            visibleGroup(call, uuid, number);
        }
        WalnutMSplitUser from = Fields.get(reminder, "reminder_from", WalnutMSplitUser.class);
        WalnutMSplitUser to = Fields.get(reminder, "reminder_to", WalnutMSplitUser.class);
        if (to == null) {
            throw new ApiException(400, "Missing reminder_to");
        }
        JsonObject push = new JsonObject();
        push.addProperty("push_command", "settle_reminder");
        push.addProperty("group_uuid", groupUuids.isEmpty() ? null : groupUuids.get(0));
        push.addProperty("new_template", reminderTemplate(number, from != null ? from.getName() : null,
                Fields.string(reminder, "user_message")).toString());
        call.store.send("push", to.getMobileNumber(), push.toString());
        return null;
    }

    /**
     * The notification template the app reads (NotificationInfo): a title naming the sender as the
     * parameter "user" (the app shows the contact's name for the number, else the default), and
     * the sender's message as the body.
     */
    private static JsonObject reminderTemplate(String number, String name, String message) {
        JsonObject value = new JsonObject();
        value.addProperty("number", number);
        JsonObject user = new JsonObject();
        user.add("value", value);
        user.addProperty("default_value", name != null ? name : number);
        JsonObject parameters = new JsonObject();
        parameters.add("user", user);
        JsonObject title = new JsonObject();
        title.addProperty("text", "$user reminded you to settle up");
        title.add("parameters", parameters);
        JsonObject body = new JsonObject();
        body.addProperty("text", message != null && !message.isEmpty() ? message : "Settle up on Walnut");
        body.add("parameters", new JsonObject());
        JsonObject template = new JsonObject();
        template.add("title", title);
        template.add("body", body);
        return template;
    }

    // ---- files ----

    private Object fileUpload(ApiCall call) throws ApiException {
        WalnutMFile file = call.body(WalnutMFile.class);
        if (file.getFileName() == null || file.get("data") == null) {
            throw new ApiException(400, "A file needs file_name and data");
        }
        call.store.files.put(file.getId() + "/" + file.getFileName(), file);
        WalnutMFile meta = file.clone();
        meta.set("data", null);
        return meta;
    }

    private Object fileDownload(ApiCall call) throws ApiException {
        WalnutMFile file = call.store.files.get(call.param("id_") + "/" + call.required("file_name"));
        if (file == null) {
            throw new ApiException(404, "No such file");
        }
        return file;
    }

    // ---- helpers ----

    private static BackendStore.Group visibleGroup(ApiCall call, String uuid, String number) throws ApiException {
        BackendStore.Group stored = uuid == null ? null : call.store.groups.get(uuid);
        if (stored == null) {
            throw new ApiException(404, "No such group");
        }
        if (!isMember(stored.group, number)) {
            throw new ApiException(403, "Not a member of this group");
        }
        return stored;
    }

    private static boolean isMember(WalnutMGroup group, String number) {
        if (group.getMembers() != null) {
            for (WalnutMSplitUser member : group.getMembers()) {
                if (number.equalsIgnoreCase(member.getMobileNumber())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static WalnutMSplitUser splitUser(String number, String name) {
        return new WalnutMSplitUser().setMobileNumber(number).setName(name);
    }

    private static WalnutMBSGenericObject generic(String deviceUuid, String groupUuid, long syncTime, String number) {
        WalnutMBSGenericObject result = new WalnutMBSGenericObject();
        result.set("device_uuid", deviceUuid);
        result.set("group_uuid", groupUuid);
        result.set("last_sync_time", syncTime);
        result.set("mobile_number", number);
        return result;
    }
}
