/*
 * Holds string tags for UI nodes, one compile-time constant per screen or element, so code that
 * tags a node and code that looks it up can share one name. Each value is its constant's name in
 * lower case, so every value here is distinct. Tags are grouped by screen or sheet, with the
 * screen's own tag first and its elements after it under the same prefix.
 */
package com.example.cashback.ui

/**
 * Members are const val, so their values are inlined where they are used, and code compiled
 * against an older value keeps that value until it is rebuilt.
 */
object TestTags {

    const val SPLASH_SCREEN = "splash_screen"
    const val SPLASH_IMAGE = "splash_image"

    const val LOGIN_SCREEN = "login_screen"
    const val LOGIN_PHONE_FIELD = "login_phone_field"
    const val LOGIN_PASSWORD_FIELD = "login_password_field"
    const val LOGIN_FORGOT_PASSWORD = "login_forgot_password"
    const val LOGIN_SUBMIT_BUTTON = "login_submit_button"
    const val LOGIN_REGISTER_BUTTON = "login_register_button"
    /**
     * Each third-party sign-in provider has its own tag, so adding a provider means adding a
     * constant rather than reusing one of these.
     */
    const val LOGIN_OAUTH_VK = "login_oauth_vk"
    const val LOGIN_OAUTH_YANDEX = "login_oauth_yandex"

    const val REGISTER_SCREEN = "register_screen"
    const val REGISTER_BACK_BUTTON = "register_back_button"
    const val REGISTER_TITLE = "register_title"
    const val REGISTER_LOGIN_FIELD = "register_login_field"
    const val REGISTER_PHONE_FIELD = "register_phone_field"
    const val REGISTER_PASSWORD_FIELD = "register_password_field"
    const val REGISTER_CONFIRM_FIELD = "register_confirm_field"
    const val REGISTER_CONSENT_PRIVACY = "register_consent_privacy"
    const val REGISTER_CONSENT_PERSONAL = "register_consent_personal"
    const val REGISTER_SUBMIT_BUTTON = "register_submit_button"

    const val FORGOT_SCREEN = "forgot_screen"
    const val FORGOT_EMAIL_FIELD = "forgot_email_field"
    const val FORGOT_BACK_BUTTON = "forgot_back_button"
    const val FORGOT_BACK_TO_LOGIN = "forgot_back_to_login"
    const val FORGOT_SUBMIT_BUTTON = "forgot_submit_button"

    const val RESET_CODE_SCREEN = "reset_code_screen"
    const val RESET_BACK_TO_LOGIN = "reset_back_to_login"
    const val RESET_CODE_FIELD = "reset_code_field"
    const val RESET_CODE_RESEND_BUTTON = "reset_code_resend_button"
    const val RESET_CODE_SUBMIT_BUTTON = "reset_code_submit_button"

    const val NEW_PASSWORD_SCREEN = "new_password_screen"
    const val NEW_PASSWORD_BACK_TO_LOGIN = "new_password_back_to_login"
    const val NEW_PASSWORD_FIELD = "new_password_field"
    const val NEW_PASSWORD_CONFIRM_FIELD = "new_password_confirm_field"
    const val NEW_PASSWORD_SUBMIT_BUTTON = "new_password_submit_button"

    /**
     * LAZY_LIST marks the scrolling container, while the shop card, skeleton, offer card and chip
     * tags name kinds of repeated item, so several nodes may carry the same string and the tag
     * alone does not tell them apart.
     */
    const val MAIN_SCREEN = "main_screen"
    const val MAIN_SEARCH_FIELD = "main_search_field"
    const val MAIN_TOTAL_CASHBACK = "main_total_cashback"
    const val MAIN_LAZY_LIST = "main_lazy_list"
    const val MAIN_NEARBY_HEADER = "main_nearby_header"
    const val MAIN_NEARBY_SHOP_CARD = "main_nearby_shop_card"
    const val MAIN_NEARBY_SKELETON = "main_nearby_skeleton"
    const val MAIN_OFFER_CARD = "main_offer_card"
    /**
     * Each period option has its own tag, so a single option can be addressed directly, and adding
     * a period means adding a constant here.
     */
    const val MAIN_PERIOD_DAY = "main_period_day"
    const val MAIN_PERIOD_WEEK = "main_period_week"
    const val MAIN_PERIOD_MONTH = "main_period_month"
    const val MAIN_PERIOD_YEAR = "main_period_year"
    const val MAIN_CATEGORY_CHIP = "main_category_chip"

    /**
     * SUGGESTION_ITEM and RESULT_CARD are per kind of row, not per suggestion or result.
     */
    const val SEARCH_SCREEN = "search_screen"
    const val SEARCH_FIELD = "search_field"
    const val SEARCH_BACK_BUTTON = "search_back_button"
    const val SEARCH_SUGGESTION_ITEM = "search_suggestion_item"
    const val SEARCH_RESULT_CARD = "search_result_card"

    const val BOTTOM_NAV_HOME = "bottom_nav_home"
    const val BOTTOM_NAV_CARDS = "bottom_nav_cards"
    const val BOTTOM_NAV_HISTORY = "bottom_nav_history"
    const val BOTTOM_NAV_OFFERS = "bottom_nav_offers"

    const val HISTORY_SCREEN = "history_screen"
    /**
     * DOCUMENT_SCREEN sits in this group but has no element tags of its own.
     */
    const val DOCUMENT_SCREEN = "document_screen"

    const val OFFERS_SCREEN = "offers_screen"
    const val OFFERS_TITLE = "offers_title"
    const val OFFERS_TAB_RELEVANT = "offers_tab_relevant"
    const val OFFERS_TAB_ORDERED = "offers_tab_ordered"
    const val OFFERS_TAB_NOT_INTERESTED = "offers_tab_not_interested"
    const val OFFERS_ITEM = "offers_item"
    const val OFFERS_EMPTY = "offers_empty"
    /**
     * The detail sheet and detail screen use separate strings, so the two ways of showing an
     * offer's detail can be told apart.
     */
    const val OFFERS_DETAIL_SHEET = "offers_detail_sheet"
    const val OFFERS_DETAIL_SCREEN = "offers_detail_screen"

    const val CARDS_SCREEN = "cards_screen"
    const val CARDS_LAZY_LIST = "cards_lazy_list"
    const val CARDS_ITEM = "cards_item"
    const val CARDS_ADD_FAB = "cards_add_fab"

    /**
     * The bank, card and category fields of this sheet each have a matching suggestion tag further
     * down.
     */
    const val ADD_CARD_SHEET = "add_card_sheet"
    const val ADD_CARD_TITLE = "add_card_title"
    const val ADD_CARD_SCAN_BUTTON = "add_card_scan_button"
    const val ADD_CARD_BANK_FIELD = "add_card_bank_field"
    const val ADD_CARD_CARD_FIELD = "add_card_card_field"
    const val ADD_CARD_CATEGORY_FIELD = "add_card_category_field"
    const val ADD_CARD_PERCENT_BOX = "add_card_percent_box"
    const val ADD_CARD_ADD_CATEGORY_BUTTON = "add_card_add_category_button"
    const val ADD_CARD_CANCEL_BUTTON = "add_card_cancel_button"
    const val ADD_CARD_SAVE_BUTTON = "add_card_save_button"

    /**
     * Suggestion tags name a kind of suggestion, not an entry, so one string may sit on many rows.
     */
    const val ADD_CARD_BANK_SUGGESTION = "add_card_bank_suggestion"
    const val ADD_CARD_CARD_SUGGESTION = "add_card_card_suggestion"
    const val ADD_CARD_CATEGORY_SUGGESTION = "add_card_category_suggestion"

    /**
     * The edit-card sheet mirrors add-card under its own EDIT_CARD prefix, so the two sheets stay
     * distinguishable. It names the bank and card with NAME tags instead of FIELD, and it adds a
     * delete button that add-card lacks.
     */
    const val EDIT_CARD_SHEET = "edit_card_sheet"
    const val EDIT_CARD_TITLE = "edit_card_title"
    const val EDIT_CARD_SCAN_BUTTON = "edit_card_scan_button"
    const val EDIT_CARD_BANK_NAME = "edit_card_bank_name"
    const val EDIT_CARD_CARD_NAME = "edit_card_card_name"
    const val EDIT_CARD_CATEGORY_FIELD = "edit_card_category_field"
    const val EDIT_CARD_ADD_CATEGORY_BUTTON = "edit_card_add_category_button"
    const val EDIT_CARD_CANCEL_BUTTON = "edit_card_cancel_button"
    const val EDIT_CARD_DELETE_BUTTON = "edit_card_delete_button"
    const val EDIT_CARD_SAVE_BUTTON = "edit_card_save_button"
    const val EDIT_CARD_CATEGORY_SUGGESTION = "edit_card_category_suggestion"

    /**
     * The payment buttons have no screen or sheet tag of their own in this object.
     */
    const val PAYMENT_TOPUP_BUTTON = "payment_topup_button"
    const val PAYMENT_OPEN_BANK_BUTTON = "payment_open_bank_button"
    const val PAYMENT_MIR_PAY_BUTTON = "payment_mir_pay_button"
    const val PAYMENT_SAVE_BUTTON = "payment_save_button"

    /**
     * These are the root tags for the dialog and the sheet that act on a single purchase.
     */
    const val DELETE_PURCHASE_DIALOG = "delete_purchase_dialog"
    const val EDIT_PURCHASE_BOTTOM_SHEET = "edit_purchase_bottom_sheet"

    const val PERIOD_PICKER_SCREEN = "period_picker_screen"
    const val PERIOD_PICKER_SAVE = "period_picker_save"

    /**
     * These are the action buttons for one offer, kept under the same OFFERS prefix as the offers
     * tags above.
     */
    const val OFFERS_ORDER_BUTTON = "offers_order_button"
    const val OFFERS_TELEGRAM_BUTTON = "offers_telegram_button"
    const val OFFERS_NOT_INTERESTED_BUTTON = "offers_not_interested_button"
    const val OFFERS_DISMISS = "offers_dismiss"

    const val BANK_SELECT_SHEET = "bank_select_sheet"
    const val BANK_SELECT_TILE = "bank_select_tile"

    const val DETECT_SHEET_CONTENT = "detect_sheet_content"
    const val DETECT_HEADER = "detect_header"
    const val DETECT_CLOSE_BUTTON = "detect_close_button"
    const val DETECT_TITLE = "detect_title"
    const val DETECT_DESCRIPTION = "detect_description"
    const val DETECT_SCREENSHOT_PICK = "detect_screenshot_pick"
    const val DETECT_PRIMARY_BUTTON = "detect_primary_button"
    const val DETECT_CANCEL_BUTTON = "detect_cancel_button"
    /**
     * LOADING, ERROR and SUCCESS each tag a distinct state of the detect sheet, while EMPTY_LABEL
     * and CATEGORY_CHIP tag content shown inside it.
     */
    const val DETECT_LOADING_STATE = "detect_loading_state"
    const val DETECT_ERROR_STATE = "detect_error_state"
    const val DETECT_SUCCESS_STATE = "detect_success_state"
    const val DETECT_EMPTY_LABEL = "detect_empty_label"
    const val DETECT_CATEGORY_CHIP = "detect_category_chip"
}
