/*
 * Menu row of kind 19 that wraps an EmailAccount; ItemHolderFactory maps that same number to a
 * DetailOptionHolder, which shows the account's email.
 */
package com.renrilor.south.florida.mobile.campuslife.email.accounts;

import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;

public class DetailRowItem
    extends MenuItem2 {
    public final boolean interactive;
    public EmailAccount source;

    public DetailRowItem(EmailAccount source) {
        this.interactive = false;
        this.source = source;
    }

    @Override
    public int getKind() {
        return 19;
    }
}
