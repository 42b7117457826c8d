/*
 * Holds one calendar's id, names and account type, plus the app's colour and shown flag, as public
 * fields. The constructor fills them, the getters read them, and the two setters change the app's
 * choices in place.
 */
package com.zalterex.calendar;

/**
 * One row of CalendarContract.Calendars together with the app's own choice for it: whether its
 * events are shown and the colour they are drawn in (stored under CalendarUtils.SELECTED_CALENDARS).
 */
public class AccountDetails {
    public int accntId;
    public int appAccntColor;
    public boolean selected;
    public String accountType, accountName, displayName;

    /**
     * The arguments come in a different order from the fields: display name, then account name,
     * then account type, then colour and the shown flag.
     */
    public AccountDetails(int accntId, String displayName, String accountName, String accountType, int appAccntColor, boolean selected) {
        this.accntId = accntId;
        this.displayName = displayName;
        this.accountName = accountName;
        this.accountType = accountType;
        this.appAccntColor = appAccntColor;
        this.selected = selected;
    }

    public int getId() {
        return accntId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAccountName() {
        return accountName;
    }

    public int getAppAccntColor() {
        return appAccntColor;
    }

    public void setAppAccntColor(int appAccntColor) {
        this.appAccntColor = appAccntColor;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
