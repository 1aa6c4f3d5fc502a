// The start: plays the phone for the app under Robolectric with the stand-ins in stubs/. It reads the
// script named by -Dscript, one action a line, and after each action prints what the app did.
// Run it with: mvn -q test -Dtest=Phone -Dscript=stubs/example.script
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dortatro.cideasy.MainActivity;
import com.dortatro.cideasy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CallerIdBox.class, PhoneUsb.class})
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Phone {
    private static final UsbDevice BOX = CallerIdBox.device(0x1234, 1);

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private String log = "";
    private int toasts, broadcasts, closed, receivers;
    private ShadowActivity.PermissionsRequest permissions;

    @Test
    public void run() throws Exception {
        AcmeRegister.start();
        receivers = shadowOf(app).getRegisteredReceivers().size();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            broadcasts = shadowOf(app).getBroadcastIntents().size();
            act(line.trim().split(" ", 3));
            settle();
        }
        AcmeRegister.stop();
    }

    private void act(String[] words) {
        MainActivity activity = controller == null ? null : controller.get();
        switch (words[0]) {
            case "boot": app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); broadcasts++; break;
            case "open": controller = Robolectric.buildActivity(MainActivity.class).create().start().resume(); break;
            case "type": ((EditText) activity.findViewById(words[1].equals("ncid") ? R.id.text_ncid : R.id.text_companyid))
                    .setText(words.length > 2 ? words[2] : ""); break;
            case "press": activity.findViewById(words[1].equals("save") ? R.id.btnSave
                    : words[1].equals("clear") ? R.id.btnClear : R.id.btnReset).performClick(); break;
            case "plug": PhoneUsb.answer(words.length == 1); PhoneUsb.plug(BOX); break;
            case "unplug": PhoneUsb.unplug(BOX); break;
            case "send": CallerIdBox.send(words.length > 2 ? words[1] + " " + words[2] : words[1]); break;
            case "call": String[] call = words[2].split(" ");
                CallerIdBox.call(words[1].charAt(0), call[0].equals("mdmf"), call[1], call[2]); break;
            case "server": AcmeRegister.stop(); break;
            case "close": controller.pause().stop().destroy(); break;
            default: System.out.println("  unknown action");
        }
    }

    /** Runs the main looper until nothing new has come for half a second, within five seconds. */
    private void settle() throws Exception {
        long end = System.currentTimeMillis() + 5000, quiet = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() < quiet) {
            shadowOf(Looper.getMainLooper()).idle();
            if (report()) quiet = System.currentTimeMillis() + 500;
            Thread.sleep(20);
        }
    }

    private boolean report() throws Exception {
        List<String> out = new ArrayList<>();
        if (controller != null) {
            String now = ((TextView) controller.get().findViewById(R.id.textView)).getText().toString();
            if (now.startsWith(log)) {
                if (now.length() > log.length()) out.add("log: " + now.substring(log.length()).trim());
            } else {
                out.add("log emptied" + (now.isEmpty() ? "" : ", now: " + now.trim()));
            }
            log = now;
            ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
            if (asked != null && asked != permissions) {
                out.add("asked for permissions: " + Arrays.toString(asked.requestedPermissions));
                permissions = asked;
            }
        }
        if (ShadowToast.shownToastCount() > toasts) out.add("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        for (String reply : CallerIdBox.replies()) out.add("box got: " + reply);
        for (; closed < CallerIdBox.closed(); closed++) out.add("box connection closed");
        int registered = shadowOf(app).getRegisteredReceivers().size();
        if (registered != receivers) out.add("receivers registered: " + (receivers = registered));
        for (String query; (query = AcmeRegister.nextQuery()) != null; ) out.add("Acme Register got: " + query);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) {
            Intent intent = sent.get(broadcasts);
            if (!intent.hasExtra(UsbManager.EXTRA_DEVICE)) out.add("broadcast: " + intent.getAction() + " " + intent.getExtras());
        }
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) out.add("started service: " + started);
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) out.add("started activity: " + started);
        for (String line : out) System.out.println("  " + line);
        return !out.isEmpty();
    }
}
