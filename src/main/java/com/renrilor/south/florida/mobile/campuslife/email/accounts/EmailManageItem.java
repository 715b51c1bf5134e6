/*
 * Menu row of kind 17 that carries an EmailAddress and a mutable selected flag, which
 * EmailManageItemHolder flips on click.
 */
package com.renrilor.south.florida.mobile.campuslife.email.accounts;

import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;

public class EmailManageItem
    extends MenuItem2 {
    public final EmailAddress address;
    public boolean selected;

    public EmailManageItem(EmailAddress address) {
        this.address = address;
    }

    @Override
    public int getKind() {
        return 17;
    }
}
