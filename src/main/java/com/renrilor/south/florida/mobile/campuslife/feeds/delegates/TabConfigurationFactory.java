/*
 * Builds Parcelable tab descriptors for the public category. Both factory methods read the
 * cat_public string from the Context and pair it with the same icon resource, differing only in
 * the active flag. TabConfiguration carries name, icon and active flag through a Parcel as a
 * string and two ints, written in a fixed order that its Parcel constructor reads back.
 */
package com.renrilor.south.florida.mobile.campuslife.feeds.delegates;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.renrilor.south.florida.mobile.campuslife.directory.R;

public final class TabConfigurationFactory {
    private final Context context;

    public TabConfigurationFactory(Context context) {
        this.context = context;
    }

    public final TabConfiguration createActiveTab() {
        TabConfiguration.Companion companion = TabConfiguration.Companion;
        String string = context.getString(R.string.cat_public);
        return new TabConfiguration(string, R.drawable.config_active, true);
    }

    public final TabConfiguration createInactiveTab() {
        TabConfiguration.Companion companion = TabConfiguration.Companion;
        String string = context.getString(R.string.cat_public);
        return new TabConfiguration(string, R.drawable.config_active, false);
    }

    public static final class TabConfiguration implements Parcelable {
        public static final Companion Companion = new Companion();
        /**
         * Lets Android rebuild instances from a Parcel and allocate typed arrays; each rebuild
         * goes through the Parcel constructor.
         */
        public static final Parcelable.Creator<TabConfiguration> CREATOR = (Parcelable.Creator) new Parcelable.Creator() {
            @Override
            public TabConfiguration createFromParcel(Parcel source) {
                return new TabConfiguration(source);
            }

            @Override
            public TabConfiguration[] newArray(int size) {
                return new TabConfiguration[size];
            }
        };
        private final int iconRes;
        private final String tabName;
        private final boolean active;

        /**
         * Reads in the order writeToParcel writes: name, icon, then the flag, which counts as true
         * only when the int is exactly 1.
         */
        public TabConfiguration(Parcel source) {
            this(source.readString(), source.readInt(), 1 == source.readInt());
        }

        public TabConfiguration(String tabName, int iconRes, boolean active) {
            this.tabName = tabName;
            this.iconRes = iconRes;
            this.active = active;
        }

        public final String getTabName() {
            return tabName;
        }

        public final int getIconRes() {
            return iconRes;
        }

        public final boolean isActive() {
            return active;
        }

        @Override
        public int describeContents() {
            // Nothing written here is a file descriptor, so the content flags are 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(tabName);
            dest.writeInt(iconRes);
            // The flag is stored as an int, so active true writes 1 and the Parcel constructor
            // turns that 1 back into true, while false writes 0.
            dest.writeInt(active ? 1 : 0);
        }

        public static final class Companion {
            private Companion() {
            }
        }
    }
}
