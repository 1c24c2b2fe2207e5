/*
 * Implementations report their row kind through getViewType as one of these distinct constants,
 * which run from 0 to 12 with 3 left out.
 */
package app.items;

/** A row of the dashboard list: its view type picks the holder, and it may belong to a contract. */
public interface ListItem {
    int STATUS = 0;
    int CONTRACT = 1;
    int CONTRACT_NON_COMMODITY = 2;
    int DASH_AD = 4;
    int ADD_ACCOUNT = 5;
    int DASH_BANNER = 6;
    int DASH_ICON = 7;
    int ADD_LOCAL_ACCOUNT = 8;
    int COMMODITY_CONTRACT = 9;
    int DASH_BANNER_HEADER = 10;
    int ADD_BTN = 11;
    int ALL_SERVICES = 12;

    int getViewType();

    String getContractId();
}
