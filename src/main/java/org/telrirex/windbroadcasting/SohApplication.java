/*
 * Holds the app-wide Realm handles and the singleton. onCreate sets up AppHelper and Realm, opens
 * both databases through initRealms, initializes AndroidNetworking with the shared client, and
 * only then assigns instance. initRealms opens the item database and the log database in separate
 * try blocks. A migration exception in one block sets that database's flag and skips the rest of
 * that block, while the other block still runs. Callers read the flags and handles through the
 * getters; closeRealms closes and nulls both handles, and a later initRealms reopens them.
 */
package org.telrirex.windbroadcasting;

import android.app.Application;

import com.androidnetworking.AndroidNetworking;

import io.realm.Realm;
import io.realm.exceptions.RealmMigrationNeededException;

import org.telrirex.windbroadcasting.database.Item;
import org.telrirex.windbroadcasting.database.LogHit;
import org.telrirex.windbroadcasting.database.LogLog;
import org.telrirex.windbroadcasting.database.SUnitItem;
import org.telrirex.windbroadcasting.database.UIndex;
import org.telrirex.windbroadcasting.util.AppConst;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.LogUtil;

public class SohApplication extends Application {
    private static SohApplication instance;

    private boolean itemMigrationNeeded;
    private boolean logMigrationNeeded;
    private Realm itemRealm;
    private Realm logRealm;

    //
    // singleton getter
    //
    public static SohApplication getInstance() {
        // Returns null until onCreate has run to its end, because instance is assigned as its last
        // step.
        return instance;
    }

    //
    // realm operations
    //
    public void closeRealms() {
        if (itemRealm != null) {
            itemRealm.close();
            itemRealm = null;
        }
        if (logRealm != null) {
            logRealm.close();
            logRealm = null;
        }
    }

    public void initRealms() {
        // Both flags are cleared first so that a repeat call, such as one after closeRealms,
        // reports only this attempt.
        itemMigrationNeeded = false;
        logMigrationNeeded = false;

        Realm.setDefaultConfiguration(AppConst.MAIN_REALM_CONFIG);
        try {
            itemRealm = Realm.getDefaultInstance();
            SUnitItem.initializeAutoIncId(itemRealm);
            UIndex.runPeriodicUpdate();
            Item.runPeriodicCleanup();
        } catch (RealmMigrationNeededException e) {
            // The auto-increment setup, periodic update and cleanup are skipped as well, and
            // itemRealm stays unset if getDefaultInstance itself threw.
            itemMigrationNeeded = true;
        }

        try {
            logRealm = Realm.getInstance(AppConst.LOG_REALM_CONFIG);
            LogHit.initializeAutoIncId(logRealm);
            LogLog.initializeAutoIncId(logRealm);
            LogUtil.startLogUploader();
        } catch (RealmMigrationNeededException e) {
            logMigrationNeeded = true;
        }
    }

    public boolean isItemMigrationNeeded() {
        return itemMigrationNeeded;
    }

    public boolean isLogMigrationNeeded() {
        return logMigrationNeeded;
    }

    public Realm getItemRealm() {
        return itemRealm;
    }

    public Realm getLogRealm() {
        return logRealm;
    }

    //
    // superclass overriding
    //
    @Override
    public void onCreate() {
        super.onCreate();
        AppHelper.init(getApplicationContext());
        // Realm.init has to run before initRealms opens any Realm.
        Realm.init(this);
        initRealms();

        AndroidNetworking.initialize(getApplicationContext(), AppConst.GLOBAL_CLIENT);

        instance = this;
    }
}
