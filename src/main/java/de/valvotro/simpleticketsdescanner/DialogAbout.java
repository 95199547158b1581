package de.valvotro.simpleticketsdescanner;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

// Einfacher Dialog mit Name und Version der App
public class DialogAbout extends Dialog {

    public DialogAbout(Context context) {
        super(context);
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView tv = new TextView(context);
        tv.setPadding(40, 40, 40, 40);
        tv.setText(context.getString(R.string.app_name) + "\nVersion " + version);
        setContentView(tv);
    }
}
