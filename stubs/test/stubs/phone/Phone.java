/*
 * The start: a console phone that runs the app in Robolectric. It mounts external storage
 * (target/phone-sdcard), pairs and powers the stand-in reader, launches MainActivity, keeps the
 * main looper running and acts as the screen and the fingers, one action a line:
 *   card FILE, finger WORD (finger alone: none), tap VIEWID, type VIEWID TEXT, item N,
 *   date YYYY-MM-DD, back, wait SECONDS, screen, slide VIEWID N (a seek bar), pair,
 *   away (leaves the app for the home screen and comes back).
 * Screens that the app opens are started, and closed ones finished, with their lifecycles.
 * Run: mvn -q test -Dtest=Phone -Dactions=FILE (card files are found beside FILE);
 * -Dpaired=false launches the app with no reader paired.
 */
package stubs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.cvr100btest.MainActivity;

import stubs.reader.CardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private static final File SDCARD = new File("target/phone-sdcard").getAbsoluteFile();
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private File folder = new File(".");

    @Test
    public void run() throws Exception {
        File actions = new File(System.getProperty("actions", "stubs/example/actions.txt"));
        folder = actions.getAbsoluteFile().getParentFile();
        if (SDCARD.exists()) {
            try (Stream<java.nio.file.Path> files = Files.walk(SDCARD.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        start(!"false".equals(System.getProperty("paired")));
        for (String line : Files.readAllLines(actions.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            act(line.trim());
        }
        close();
    }

    /** Mounts external storage, pairs the reader (or not) and launches the app. */
    public void start(boolean paired) throws Exception {
        mount();
        if (paired) pair();
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        idle(300);
    }

    /** External storage mounted as a phone has it, and the reader in its first state. */
    public static void mount() {
        new File(sdcard(), "wltlib").mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CardReader.reset();
    }

    /** The phone's external storage: the folder Robolectric gives, or target/phone-sdcard for the start. */
    public static File sdcard() {
        return Environment.getExternalStorageDirectory();
    }

    /** Pairs the reader with the phone under the name it goes by. */
    public static void pair() {
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance(CardReader.ADDRESS);
        shadowOf(reader).setName(CardReader.NAME);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(reader));
    }

    /** Backs out of every screen, as a user leaving the app. */
    public void close() {
        while (!screens.isEmpty()) back();
    }

    public void act(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "card": CardReader.lay(new File(folder, w[1])); break;
            case "finger": CardReader.finger(w.length > 1 ? w[1] : null); break;
            case "tap": find(w[1]).performClick(); break;
            case "type": ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "item": {
                ListView list = (ListView) find("lv");
                int n = Integer.parseInt(w[1]);
                list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
                break;
            }
            case "date": {
                String[] ymd = w[1].split("-");
                DatePickerDialog picker = (DatePickerDialog) openDialog();
                picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            }
            case "slide": ((SeekBar) find(w[1])).setProgress(Integer.parseInt(w[2])); break;
            case "pair": pair(); break;
            case "back": back(); break;
            case "away": screens.peek().pause().stop().restart().resume(); break;
            case "wait": idle((long) (Double.parseDouble(w[1]) * 1000)); break;
            case "screen": System.out.print(screenText()); break;
            default: throw new IllegalArgumentException("unknown action: " + line);
        }
        idle(200);
    }

    /** Lets the app run for a while of real time, the main looper kept going. */
    public void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent next = screens.isEmpty() ? null : shadowOf(top()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) open(next);
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Lets the app run until the condition holds or the time is up; tells which. */
    public boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle(20);
        }
        return true;
    }

    public Activity top() {
        return screens.peek().get();
    }

    private void open(Intent intent) {
        screens.peek().pause().stop();
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screens.push(Robolectric.buildActivity(screen, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the open dialog, else the top screen, and brings back the one below it. */
    public void back() {
        Dialog dialog = openDialog();
        if (dialog != null) {
            dialog.dismiss();
            return;
        }
        screens.pop().pause().stop().destroy();
        if (!screens.isEmpty()) screens.peek().restart().resume();
    }

    public Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public View find(String idName) {
        Activity screen = top();
        int id = screen.getResources().getIdentifier(idName, "id", screen.getPackageName());
        Dialog dialog = openDialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        return view != null ? view : screen.findViewById(id);
    }

    /**
     * The top screen's visible texts (a switch's with on or off), the open dialog's, the last
     * toast and the shown images.
     */
    public String screenText() {
        StringBuilder out = new StringBuilder();
        if (screens.isEmpty()) return "(no screen)\n";
        out.append("=== ").append(top().getClass().getSimpleName()).append(" ===\n");
        walk(top().getWindow().getDecorView(), out);
        Dialog dialog = openDialog();
        if (dialog != null) {
            out.append("--- dialog ---\n");
            walk(dialog.getWindow().getDecorView(), out);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) out.append("toast: ").append(toast).append('\n');
        return out.toString();
    }

    private void walk(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                out.append("row ").append(i).append(":\n");
                walk(list.getAdapter().getView(i, null, list), out);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i), out);
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String shown = view instanceof Button ? "[" + text + "]" : view instanceof EditText ? "<" + text + ">" : text.toString();
            if (view instanceof CompoundButton) shown += ((CompoundButton) view).isChecked() ? " on" : " off";
            if (text.length() > 0 || view instanceof EditText) out.append(shown).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable image = (BitmapDrawable) ((ImageView) view).getDrawable();
            if (image.getBitmap() != null) {
                out.append("image ").append(image.getBitmap().getWidth()).append('x')
                        .append(image.getBitmap().getHeight()).append('\n');
            }
        }
    }
}
