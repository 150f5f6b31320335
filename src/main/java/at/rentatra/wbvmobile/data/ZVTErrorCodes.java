package at.rentatra.wbvmobile.data;

import java.util.HashMap;
import java.util.Map;

public enum ZVTErrorCodes {
    NO_ERROR(0x00, "no error"),
    ERRORCODES_FROM_NETWORK_OPERATOR_SYSTEM_AUTHORISATION_SYSTEM(0x3F, "01 – 99 errorcodes from network-operator system/authorisation-system"),
    CARD_NOT_READABLE_LRC__PARITY_ERROR(0x64, "card not readable (LRC-/parity-error)"),
    CARD_DATA_NOT_PRESENT_NEITHER_TRACK_DATA_NOR_CHIP_FOUND(0x65, "card-data not present (neither track-data nor chip found)"),
    PROCESSING_ERROR_ALSO_FOR_PROBLEMS_WITH_CARD_READER_MECHANISM(0x66, "processing-error (also for problems with card-reader mechanism)"),
    FUNCTION_NOT_PERMITTED_FOR_EC__AND_MAESTRO_CARDS(0x67, "function not permitted for ec- and Maestro-cards"),
    FUNCTION_NOT_PERMITTED_FOR_CREDIT__AND_TANK_CARDS(0x68, "function not permitted for credit- and tank-cards"),
    TURNOVER_FILE_FULL(0x6A, "turnover-file full"),
    FUNCTION_DEACTIVATED_PT_NOT_REGISTERED(0x6B, "function deactivated (PT not registered)"),
    ABORT_VIA_TIMEOUT_OR_ABORT_KEY(0x6C, "abort via timeout or abort-key"),
    CARD_IN_BLOCKED_LIST_RESPONSE_TO_COMMAND_06_E4(0x6E, "card in blocked-list (response to command 06 E4)"),
    WRONG_CURRENCY(0x6F, "wrong currency"),
    CREDIT_NOT_SUFFICIENT_CHIP_CARD(0x71, "credit not sufficient (chip-card)"),
    CHIP_ERROR(0x72, "chip error"),
    CARD_DATA_INCORRECT_E_G_COUNTRY_KEY_CHECK_CHECKSUM_ERROR(0x73, "card-data incorrect (e.g. country-key check, checksum-error)"),
    DUKPT_ENGINE_EXHAUSTED(0x74, "DUKPT engine exhausted"),
    TEXT_NOT_AUTHENTIC(0x75, "text not authentic"),
    PAN_NOT_IN_WHITE_LIST(0x76, "PAN not in white list"),
    END_OF_DAY_BATCH_NOT_POSSIBLE(0x77, "end-of-day batch not possible"),
    CARD_EXPIRED(0x78, "card expired"),
    CARD_NOT_YET_VALID(0x79, "card not yet valid"),
    CARD_UNKNOWN(0x7A, "card unknown"),
    FALLBACK_TO_MAGNETIC_STRIPE_FOR_GIROCARD_NOT_POSSIBLE(0x7B, "fallback to magnetic stripe for girocard not possible"),
    FALLBACK_TO_MAGNETIC_STRIPE_NOT_POSSIBLE_USED_FOR_NON_GIROCARD_CARDS(0x7C, "fallback to magnetic stripe not possible (used for non girocard cards)"),
    COMMUNICATION_ERROR_COMMUNICATION_MODULE_DOES_NOT_ANSWER_OR_IS_NOT_PRESENT(0x7D, "communication error (communication module does not answer or is not present)"),
    FALLBACK_TO_MAGNETIC_STRIPE_NOT_POSSIBLE_DEBIT_ADVICE_POSSIBLE_USED_ONLY_FOR_GIROCARD(0x7E, "fallback to magnetic stripe not possible, debit advice possible (used only for giro\u0002card)"),
    FUNCTION_NOT_POSSIBLE(0x83, "function not possible"),
    KEY_MISSING(0x85, "key missing"),
    PIN_PAD_DEFECTIVE(0x89, "PIN-pad defective"),
    ZVT_PROTOCOL_ERROR_E_G_PARSING_ERROR_MANDATORY_MESSAGE_ELEMENT_MISSING(0x9A, "ZVT protocol error. e. g. parsing error, mandatory message element missing"),
    ERROR_FROM_DIAL_UP_COMMUNICATION_FAULT(0x9B, "error from dial-up/communication fault"),
    PLEASE_WAIT(0x9C, "please wait"),
    RECEIVER_NOT_READY(0xA0, "receiver not ready"),
    REMOTE_STATION_DOES_NOT_RESPOND(0xA1, "remote station does not respond"),
    NO_CONNECTION(0xA3, "no connection"),
    SUBMISSION_OF_GELDKARTE_NOT_POSSIBLE(0xA4, "submission of Geldkarte not possible"),
    FUNCTION_NOT_ALLOWED_DUE_TO_PCI_DSS_P2PE_RULES(0xA5, "function not allowed due to PCI-DSS/P2PE rules"),
    MEMORY_FULL(0xB1, "memory full"),
    MERCHANT_JOURNAL_FULL(0xB2, "merchant-journal full"),
    ALREADY_REVERSED(0xB4, "already reversed"),
    REVERSAL_NOT_POSSIBLE(0xB5, "reversal not possible"),
    PRE_AUTHORISATION_INCORRECT_AMOUNT_TOO_HIGH_OR_AMOUNT_WRONG(0xB7, "pre-authorisation incorrect (amount too high) or amount wrong"),
    ERROR_PRE_AUTHORISATION(0xB8, "error pre-authorisation"),
    VOLTAGE_SUPPLY_TO_LOW_EXTERNAL_POWER_SUPPLY(0xBF, "voltage supply to low (external power supply)"),
    CARD_LOCKING_MECHANISM_DEFECTIVE(0xC0, "card locking mechanism defective"),
    MERCHANT_CARD_LOCKED(0xC1, "merchant-card locked"),
    DIAGNOSIS_REQUIRED(0xC2, "diagnosis required"),
    MAXIMUM_AMOUNT_EXCEEDED(0xC3, "maximum amount exceeded"),
    CARD_PROFILE_INVALID_NEW_CARD_PROFILES_MUST_BE_LOADED(0xC4, "card-profile invalid. New card-profiles must be loaded."),
    PAYMENT_METHOD_NOT_SUPPORTED(0xC5, "payment method not supported"),
    CURRENCY_NOT_APPLICABLE(0xC6, "currency not applicable"),
    AMOUNT_TOO_SMALL(0xC8, "amount too small"),
    MAX_TRANSACTION_AMOUNT_TOO_SMALL(0xC9, "max. transaction-amount too small"),
    FUNCTION_ONLY_ALLOWED_IN_EURO(0xCB, "function only allowed in EURO"),
    PRINTER_NOT_READY(0xCC, "printer not ready"),
    CASHBACK_NOT_POSSIBLE(0xCD, "Cashback not possible"),
    FUNCTION_NOT_PERMITTED_FOR_SERVICE_CARDS_BANK_CUSTOMER_CARDS(0xD2, "function not permitted for service-cards/bank-customer-cards"),
    CARD_INSERTED(0xDC, "card inserted"),
    ERROR_DURING_CARD_EJECT_FOR_MOTOR_INSERTION_READER(0xDD, "error during card-eject (for motor-insertion reader)"),
    ERROR_DURING_CARD_INSERTION_FOR_MOTOR_INSERTION_READER(0xDE, "error during card-insertion (for motor-insertion reader)"),
    REMOTE_MAINTENANCE_ACTIVATED(0xE0, "remote-maintenance activated"),
    CARD_READER_DOES_NOT_ANSWER_CARD_READER_DEFECTIVE(0xE2, "card-reader does not answer / card-reader defective"),
    SHUTTER_CLOSED(0xE3, "shutter closed"),
    TERMINAL_ACTIVATION_REQUIRED(0xE4, "Terminal activation required"),
    MIN_ONE_GOODS_GROUP_NOT_FOUND(0xE7, "min. one goods-group not found"),
    NO_GOODS_GROUPS_TABLE_LOADED(0xE8, "no goods-groups-table loaded"),
    RESTRICTION_CODE_NOT_PERMITTED(0xE9, "restriction-code not permitted"),
    CARD_CODE_NOT_PERMITTED_E_G_CARD_NOT_ACTIVATED_VIA_DIAGNOSIS(0xEA, "card-code not permitted (e.g. card not activated via Diagnosis)"),
    FUNCTION_NOT_EXECUTABLE_PIN_ALGORITHM_UNKNOWN(0xEB, "function not executable (PIN-algorithm unknown)"),
    PIN_PROCESSING_NOT_POSSIBLE(0xEC, "PIN-processing not possible"),
    PINPAD_DEFECTIVE(0xED, "PIN-pad defective"),
    OPEN_END_OF_DAY_BATCH_PRESENT(0xF0, "open end-of-day batch present"),
    EC_CASH_MAESTRO_OFFLINE_ERROR(0xF1, "ec-cash/Maestro offline error"),
    OPT_ERROR(0xF5, "OPT-error"),
    OPT_DATA_NOT_AVAILABLE_OPT_PERSONALISATION_REQUIRED(0xF6, "OPT-data not available (= OPT personalisation required)"),
    ERROR_TRANSMITTING_OFFLINE_TRANSACTIONS_CLEARING_ERROR(0xFA, "error transmitting offline-transactions (clearing error)"),
    TURNOVER_DATA_SET_DEFECTIVE(0xFB, "turnover data-set defective"),
    NECESSARY_DEVICE_NOT_PRESENT_OR_DEFECTIVE(0xFC, "necessary device not present or defective"),
    BAUDRATE_NOT_SUPPORTED(0xFD, "baudrate not supported"),
    REGISTER_UNKNOWN(0xFE, "register unknown"),
    SYSTEM_ERROR_OTHER_UNKNOWN_ERROR_SEE_TLV_TAGS_1F16_AND_1F17(0xFF, "system error (= other/unknown error), See TLV tags 1F16 and 1F17"),
    UNKNOWN_ERROR(-1, "unknown error");


    private static Map<Integer, ZVTErrorCodes> zvtErrorCodesMapping = new HashMap<>();
    static {
        for (ZVTErrorCodes errorCode : values()) {
            zvtErrorCodesMapping.put(errorCode.getCode(), errorCode);
        }
    }

    private final int code;
    private final String description;

    ZVTErrorCodes(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public int getCode() {
        return this.code;
    }

    public String toString() {
        return this.description;
    }

    public static ZVTErrorCodes castIntToEnum(int i){
        try {
            ZVTErrorCodes errorCode = zvtErrorCodesMapping.get(i);
            return errorCode != null ? errorCode : UNKNOWN_ERROR;
        } catch (Exception e){
            return UNKNOWN_ERROR;
        }
    }

}
