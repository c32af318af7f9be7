/*
 * Part of the stand-in for the program's backend: the line of credit (loc, pan, interest). The
 * offer every user gets, the LOC settings, the serviceable pincodes, appointment slots, interest
 * rate, tenures, minimum age, PAN register and repayment account are the samples of
 * backend-data.json; the application, draw downs and repayments are what the app sent, and EMIs
 * are worked out from them. The lender is a plain stand-in: it checks a PAN and an offer sent for
 * review, approves after KYC when told to (approveLineOfCredit), and disburses a draw down within
 * the available amount at once ("success"), which stays so until the app reports it repaid. LOC
 * times count microseconds except last_sync_time (milliseconds), as the app reads them.
 */
package com.appspot.walnut_backend_2014.server;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMAcknowledgementNumber;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMAppointmentSlots;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMCalEMI;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMDateSlot;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMDrawDown;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMDrawDownPrepayment;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMDrawDowns;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMEMI;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMEMICalculator;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLineOfCredit;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLocConfig;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLocMessage;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLocPincode;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLocRepaymentDetails;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSlot;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMStatus;
import com.google.api.client.util.DateTime;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

final class LocEndpoints {

    void register(BackendServer server) {
        server.add("POST", "loc_get_set", this::getSet);
        server.add("POST", "get_loc_config", this::getConfig);
        server.add("POST", "get_appointments", this::appointments);
        server.add("POST", "verify_pincode", this::verifyPincode);
        server.add("POST", "emi_calculator", this::emiCalculator);
        server.add("POST", "loc_drawdown", this::drawdown);
        server.add("POST", "get_drawdowns", this::getDrawdowns);
        server.add("POST", "get_prepayment", this::getPrepayment);
        server.add("POST", "update_repayment", this::updateRepayment);
        server.add("POST", "validate_birth_date", this::validateBirthDate);
        server.add("POST", "verify_pan", this::verifyPan);
        server.add("POST", "validate_pan", this::validatePan);
        server.add("POST", "show_interest", this::showInterest);
    }

    /** The user's application: made from the offer on first sight, then kept as the app edits it. */
    private Object getSet(ApiCall call) throws ApiException {
        WalnutMLocMessage message = call.body(WalnutMLocMessage.class);
        BackendStore.User user = call.user();
        WalnutMLineOfCredit sent = message.getLoc();
        if (user.loc == null) {
            offer(call.data, user, sent);
        }
        if (sent != null && user.loc != null) {
            for (Map.Entry<String, Object> field : sent.entrySet()) {
                boolean lenders = LENDER_FIELDS.contains(field.getKey())
                        || field.getKey().equals("status") && !appMayMove(user.loc.getStatus(), sent.getStatus());
                if (field.getValue() != null && !lenders) {
                    user.loc.set(field.getKey(), field.getValue());
                }
            }
            review(call, user.loc);
        }
        if (user.loc != null) {
            user.loc.setUpdatedAt(micros());
        }
        WalnutMLocMessage result = new WalnutMLocMessage();
        result.setLoc(user.loc == null ? null : user.loc.clone());
        result.setLastSyncTime(System.currentTimeMillis());
        return result;
    }

    /**
     * What the lender alone decides, which the app sends back with its copy of the application
     * but cannot change: the limits, the terms and the application's identity.
     */
    private static final List<String> LENDER_FIELDS = Arrays.asList("uuid", "created_at", "amount",
            "available_amount", "min_drawdown_amount", "drawdown_limit", "max_emi", "interest_rate",
            "nbfc", "nbfc_logo", "loc_expiry", "is_drawdown_allowed", "drawdown_not_allowed_message",
            "pan_verification_required", "is_active");

    /** The steps the app moves an application through itself, in order; the lender sets the rest. */
    private static final List<String> APP_STEPS = Arrays.asList("app_reset", "app_offer", "app_interested", "app_in_process");

    private static boolean appMayMove(String from, String to) {
        return APP_STEPS.indexOf(from) >= 0 && APP_STEPS.indexOf(to) > APP_STEPS.indexOf(from);
    }

    /** The offer every user gets, as the user's application; null when there is none to make. */
    private static WalnutMLineOfCredit offer(BackendData data, BackendStore.User user, WalnutMLineOfCredit sent) {
        WalnutMLineOfCredit offer = data.model("loc_offer", WalnutMLineOfCredit.class);
        if (offer != null || sent != null) {
            user.loc = offer != null ? offer : new WalnutMLineOfCredit();
            user.loc.setUuid(sent != null && sent.getUuid() != null ? sent.getUuid() : UUID.randomUUID().toString());
            user.loc.setCreatedAt(micros());
            user.loc.set("is_active", true);
            user.loc.setMobileNumber(user.mobileNumber);
            user.loc.setOtpValidated(user.mobileNumber != null);
        }
        return user.loc;
    }

    /**
     * The lender's approval after the KYC visit: the user's application (the offer, when the app
     * never took it up) is approved, with the KYC and PAN checks it rests on done.
     */
    static void approve(BackendData data, BackendStore.User user) {
        WalnutMLineOfCredit loc = user.loc != null ? user.loc : offer(data, user, null);
        loc.setStatus("loc_approved");
        loc.setOfferStatus("continue");
        loc.setKycAppointmentStatus("confirmed");
        loc.setPanVerificationStatus("verified");
        loc.setPanVerificationRequired(false);
        loc.setUpdatedAt(micros());
    }

    /**
     * What the lender does with an application sent for review: a PAN sent as "taken" is checked
     * (a well formed one is verified, with the holder's name when the PAN register has it), an
     * offer requested from a city the offer serves (the config's customer cities) may continue,
     * bank details are checked (a known IFSC, the account the offer was made on), and a KYC visit
     * booked in a slot no one else holds is confirmed, which completes the registration.
     */
    private static void review(ApiCall call, WalnutMLineOfCredit loc) {
        if ("taken".equals(loc.getPanVerificationStatus()) && loc.getPan() != null) {
            String pan = loc.getPan().toUpperCase();
            boolean valid = wellFormedPan(pan);
            loc.setPanVerificationStatus(valid ? "verified" : "invalid");
            JsonElement holder = call.data.object("loc_pan_holders").get(pan);
            if (valid && holder != null) {
                loc.setPanCustomerName(holder.getAsString());
            }
        }
        if ("request".equals(loc.getOfferStatus()) && customerCities(call).contains(loc.getCustomerCity())) {
            loc.setOfferStatus("continue");
        }
        if ("taken".equals(loc.getBankDetailsStatus())) {
            loc.setBankDetailsStatus(!knownIfsc(call, loc.getIfscCode()) ? "ifsc_invalid"
                    : loc.getAccountNumber() == null || loc.getPrimaryAccountSuffix() != null
                    && !loc.getAccountNumber().endsWith(loc.getPrimaryAccountSuffix()) ? "account_no_invalid" : "valid");
        }
        String appointment = loc.getKycAppointmentStatus();
        if ("taken".equals(appointment) || "reschedule".equals(appointment)) {
            boolean free = true;
            for (BackendStore.User other : call.store.users.values()) {
                free &= other.loc == null || other.loc == loc || !Objects.equals(other.loc.getKycAppointmentDate(), loc.getKycAppointmentDate())
                        || !Objects.equals(other.loc.getKycAppointmentTime(), loc.getKycAppointmentTime());
            }
            loc.setKycAppointmentStatus(free ? "confirmed" : "reschedule_error");
            if (free && APP_STEPS.contains(loc.getStatus())) {
                loc.setStatus("app_registration_complete");
            }
        }
    }

    private static boolean knownIfsc(ApiCall call, String ifsc) {
        for (JsonElement branch : call.data.array("ifsc")) {
            if (branch.getAsJsonObject().get("ifsc").getAsString().equalsIgnoreCase(String.valueOf(ifsc))) {
                return true;
            }
        }
        return false;
    }

    private static List<String> customerCities(ApiCall call) {
        List<String> cities = new ArrayList<>();
        WalnutMLocConfig config = call.data.model("loc_config", WalnutMLocConfig.class);
        if (config != null && config.getStrings() != null) {
            JsonElement list = new JsonParser().parse(config.getStrings()).getAsJsonObject().get("customer_cities");
            if (list != null) {
                for (JsonElement city : list.getAsJsonArray()) {
                    cities.add(city.getAsString());
                }
            }
        }
        return cities;
    }

    private Object getConfig(ApiCall call) {
        WalnutMLocConfig config = call.data.model("loc_config", WalnutMLocConfig.class);
        if (config == null) {
            config = new WalnutMLocConfig();
        }
        config.setLastSyncTime(System.currentTimeMillis());
        return config;
    }

    /**
     * Slots on the next days for a serviceable pincode; a slot someone has booked (their
     * application's kyc_appointment_date and time) is not available.
     */
    private Object appointments(ApiCall call) throws ApiException {
        WalnutMAppointmentSlots request = call.body(WalnutMAppointmentSlots.class);
        String pincode = Fields.string(request, "pincode");
        List<WalnutMDateSlot> days = new ArrayList<>();
        if (serviceable(call, pincode)) {
            Calendar day = Calendar.getInstance();
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            for (int i = 0; i < call.data.number("loc_appointment_days", 3); i++) {
                day.add(Calendar.DAY_OF_MONTH, 1);
                List<WalnutMSlot> slots = new ArrayList<>();
                for (JsonElement name : call.data.array("loc_appointment_slots")) {
                    WalnutMSlot slot = new WalnutMSlot();
                    slot.set("slot", name.getAsString());
                    slot.set("available", !booked(call, day.getTimeInMillis(), name.getAsString()));
                    slots.add(slot);
                }
                WalnutMDateSlot date = new WalnutMDateSlot();
                date.set("date", new DateTime(day.getTimeInMillis()));
                date.set("slots", slots);
                days.add(date);
            }
        }
        request.set("slots", days);
        return request;
    }

    private static boolean booked(ApiCall call, long dayMillis, String slot) {
        for (BackendStore.User user : call.store.users.values()) {
            if (user.loc != null && user.loc.getKycAppointmentDate() != null
                    && user.loc.getKycAppointmentDate() / 1000 == dayMillis
                    && slot.equals(user.loc.getKycAppointmentTime())) {
                return true;
            }
        }
        return false;
    }

    private static boolean serviceable(ApiCall call, String pincode) {
        for (JsonElement element : call.data.array("loc_pincodes")) {
            if (element.getAsString().equals(pincode)) {
                return true;
            }
        }
        return false;
    }

    private Object verifyPincode(ApiCall call) throws ApiException {
        WalnutMLocPincode request = call.body(WalnutMLocPincode.class);
        request.set("available", serviceable(call, Fields.string(request, "pincode")));
        return request;
    }

    /** Monthly EMI for each tenure offered, at the offer's interest rate. */
    private Object emiCalculator(ApiCall call) throws ApiException {
        long amount = Long.parseLong(call.required("loan_amount"));
        WalnutMLineOfCredit loc = call.user().loc;
        boolean withinLimit = loc == null || loc.getAvailableAmount() == null || amount <= loc.getAvailableAmount();
        List<WalnutMCalEMI> emis = new ArrayList<>();
        for (JsonElement months : call.data.array("loc_emi_tenures")) {
            WalnutMCalEMI emi = new WalnutMCalEMI();
            emi.set("months", months.getAsLong());
            emi.set("days", 0L);
            emi.set("amount", emiAmount(call, amount, months.getAsLong(), false));
            emi.set("available", withinLimit);
            emi.set("interest_free", false);
            emi.set("is_one_time_payment", false);
            if (!withinLimit) {
                emi.set("message", "Above your available limit");
            }
            emis.add(emi);
        }
        WalnutMEMICalculator result = new WalnutMEMICalculator();
        result.set("emis", emis);
        result.set("loan_amount", amount);
        result.set("first_emi_date", dueDate(1).getTimeInMillis() * 1000);
        return result;
    }

    private static long emiAmount(ApiCall call, long amount, long months, boolean interestFree) {
        double rate = call.data.decimal("loc_interest_rate_pa", 18) / 12 / 100;
        if (interestFree || rate == 0) {
            return (long) Math.ceil((double) amount / months);
        }
        double growth = Math.pow(1 + rate, months);
        return (long) Math.ceil(amount * rate * growth / (growth - 1));
    }

    /** The 5th of the month, n months from now. */
    private static Calendar dueDate(int monthsAhead) {
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MONTH, monthsAhead);
        due.set(Calendar.DAY_OF_MONTH, 5);
        due.set(Calendar.HOUR_OF_DAY, 0);
        due.set(Calendar.MINUTE, 0);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        return due;
    }

    private Object drawdown(ApiCall call) throws ApiException {
        BackendStore.User user = call.user();
        long amount = Long.parseLong(call.required("loan_amount"));
        long tenure = Long.parseLong(call.required("loan_tenure"));
        if (user.loc == null) {
            throw new ApiException(403, "No line of credit");
        }
        if (user.loc.getAvailableAmount() != null && amount > user.loc.getAvailableAmount()) {
            throw new ApiException(400, "Amount above your available limit");
        }
        boolean interestFree = call.boolParam("interest_free");
        boolean days = "days".equalsIgnoreCase(call.param("tenure_type"));
        String uuid = UUID.randomUUID().toString();
        List<WalnutMEMI> table = new ArrayList<>();
        for (int i = 1; i <= (days ? 1 : tenure); i++) {
            Calendar due = dueDate(i);
            if (days) {
                due = Calendar.getInstance();
                due.add(Calendar.DAY_OF_MONTH, (int) tenure);
            }
            WalnutMEMI emi = new WalnutMEMI();
            emi.set("emi_uuid", uuid + "-" + i);
            emi.set("due_date", new DateTime(due.getTimeInMillis()));
            emi.set("emi_amount", days ? amount : emiAmount(call, amount, tenure, interestFree));
            emi.set("status", "pending");
            table.add(emi);
        }
        WalnutMDrawDown drawDown = new WalnutMDrawDown();
        drawDown.set("dd_uuid", uuid);
        drawDown.set("dd_name", call.param("drawdown_name"));
        drawDown.set("dd_category", call.param("drawdown_category"));
        drawDown.set("dd_status", "success");
        drawDown.set("loan_amount", amount);
        drawDown.set("tenure_type", call.param("tenure_type"));
        drawDown.set("interest_free", interestFree);
        drawDown.set("is_one_time_payment", call.boolParam("is_one_time_payment"));
        drawDown.set("start_date", new DateTime(System.currentTimeMillis()));
        drawDown.set("emi_table", table);
        // The lender's account that repayments of this draw down are paid to.
        JsonObject repayTo = call.data.object("loc_repayment_account");
        for (String field : new String[]{"name", "account_no", "account_type", "ifsc", "bank"}) {
            if (repayTo.has(field)) {
                drawDown.set("beneficiary_" + field, repayTo.get(field).getAsString());
            }
        }
        user.drawdowns.put(uuid, drawDown);
        if (user.loc.getAvailableAmount() != null) {
            user.loc.setAvailableAmount(user.loc.getAvailableAmount() - amount);
            user.loc.setUpdatedAt(micros());
        }
        return drawDown.clone();
    }

    /** All draw downs; one named by drawdown_uuid first takes the name, category or status sent. */
    private Object getDrawdowns(ApiCall call) {
        WalnutMDrawDown named = call.param("drawdown_uuid") == null ? null
                : call.user().drawdowns.get(call.param("drawdown_uuid"));
        if (named != null) {
            if (call.param("drawdown_name") != null) {
                named.set("dd_name", call.param("drawdown_name"));
            }
            if (call.param("drawdown_category") != null) {
                named.set("dd_category", call.param("drawdown_category"));
            }
            if (call.param("drawdown_status") != null && !call.param("drawdown_status").isEmpty()) {
                named.set("dd_status", call.param("drawdown_status"));
            }
        }
        WalnutMDrawDowns result = new WalnutMDrawDowns();
        result.set("drawdowns", new ArrayList<>(call.user().drawdowns.values()));
        return result;
    }

    /** The principal still owed after the EMIs paid so far. */
    private Object getPrepayment(ApiCall call) throws ApiException {
        String uuid = call.required("drawdown_uuid");
        WalnutMDrawDown drawDown = call.user().drawdowns.get(uuid);
        if (drawDown == null) {
            throw new ApiException(404, "No such draw down");
        }
        List<WalnutMEMI> emis = drawDown.getEmiTable();
        int paid = 0;
        for (WalnutMEMI emi : emis) {
            if ("paid".equals(emi.getStatus())) {
                paid++;
            }
        }
        long principal = drawDown.getLoanAmount();
        long owed;
        double rate = call.data.decimal("loc_interest_rate_pa", 18) / 12 / 100;
        if (Boolean.TRUE.equals(drawDown.getInterestFree()) || rate == 0 || emis.size() == 1) {
            owed = Math.max(0, principal - paid * (emis.isEmpty() ? 0 : emis.get(0).getEmiAmount()));
        } else {
            double growth = Math.pow(1 + rate, paid);
            owed = Math.max(0, Math.round(principal * growth - emis.get(0).getEmiAmount() * (growth - 1) / rate));
        }
        WalnutMDrawDownPrepayment result = new WalnutMDrawDownPrepayment();
        result.set("drawdown_uuid", uuid);
        result.set("prepayment_allowed", paid < emis.size());
        result.set("prepayment_amount", owed);
        return result;
    }

    /**
     * A repayment the user made: it pays the draw down's pending EMIs in order, and a draw down
     * fully paid is repaid and frees its amount again.
     */
    private Object updateRepayment(ApiCall call) throws ApiException {
        WalnutMLocRepaymentDetails details = call.body(WalnutMLocRepaymentDetails.class);
        BackendStore.User user = call.user();
        user.received.add(details);
        WalnutMDrawDown drawDown = user.drawdowns.get(Fields.string(details, "drawdown_uuid"));
        if (drawDown == null) {
            throw new ApiException(404, "No such draw down");
        }
        double left = Fields.decimal(details, "amount") == null ? 0 : Fields.decimal(details, "amount");
        boolean allPaid = true;
        for (WalnutMEMI emi : drawDown.getEmiTable()) {
            if (!"paid".equals(emi.getStatus()) && left >= emi.getEmiAmount()) {
                left -= emi.getEmiAmount();
                emi.set("status", "paid");
            }
            allPaid &= "paid".equals(emi.getStatus());
        }
        if (allPaid) {
            drawDown.set("dd_status", "repaid");
            drawDown.set("closed_on", new DateTime(System.currentTimeMillis()));
            if (user.loc != null && user.loc.getAvailableAmount() != null) {
                user.loc.setAvailableAmount(user.loc.getAvailableAmount() + drawDown.getLoanAmount());
                user.loc.setUpdatedAt(micros());
            }
        }
        WalnutMAcknowledgementNumber result = new WalnutMAcknowledgementNumber();
        String reference = Fields.string(details, "transaction_reference_number");
        result.set("acknowledgement_number", "ACK-" + (reference != null ? reference : drawDown.getDdUuid() + "-" + user.received.size()));
        return result;
    }

    /** birth_date in microseconds; the applicant must be of the offer's minimum age. */
    private Object validateBirthDate(ApiCall call) throws ApiException {
        long birthMillis = Long.parseLong(call.required("birth_date")) / 1000;
        long minAge = call.data.number("loc_min_age", 21);
        Calendar adult = Calendar.getInstance();
        adult.setTimeInMillis(birthMillis);
        adult.add(Calendar.YEAR, (int) minAge);
        boolean old = !adult.after(Calendar.getInstance());
        return status(old ? 1 : 0, old ? null : "You need to be at least " + minAge + " years old");
    }

    /** A PAN must match the one on the user's application; without one it is taken if well formed. */
    private Object verifyPan(ApiCall call) throws ApiException {
        String pan = call.required("pan").toUpperCase();
        WalnutMLineOfCredit loc = call.user().loc;
        if (loc == null) {
            throw new ApiException(403, "No line of credit");
        }
        if (loc.getPan() == null) {
            if (!wellFormedPan(pan)) {
                return status(0, "Invalid PAN number");
            }
            loc.setPan(pan);
            loc.setUpdatedAt(micros());
        }
        if (!pan.equalsIgnoreCase(loc.getPan())) {
            return status(0, "The PAN doesn't match your application");
        }
        return status(1, loc.getPanCustomerName() == null ? null : "Welcome " + loc.getPanCustomerName());
    }

    private Object validatePan(ApiCall call) throws ApiException {
        boolean valid = wellFormedPan(call.required("pan").toUpperCase());
        return status(valid ? 1 : 0, valid ? null : "Invalid PAN number");
    }

    private static boolean wellFormedPan(String pan) {
        return pan.matches("[A-Z]{5}[0-9]{4}[A-Z]");
    }

    /** Interest in the LOC offer moves the offered application on to "interested". */
    private Object showInterest(ApiCall call) {
        BackendStore.User user = call.user();
        user.received.add("interest " + call.param("feature"));
        if ("LOC".equalsIgnoreCase(call.param("feature")) && user.loc != null
                && "app_offer".equals(user.loc.getStatus())) {
            user.loc.setStatus("app_interested");
            if (call.param("pan") != null) {
                user.loc.setPan(call.param("pan").toUpperCase());
            }
            user.loc.setUpdatedAt(micros());
        }
        return null;
    }

    private static WalnutMStatus status(long status, String message) {
        WalnutMStatus result = new WalnutMStatus();
        result.set("status", status);
        result.set("message", message);
        return result;
    }

    private static long micros() {
        return System.currentTimeMillis() * 1000;
    }
}
