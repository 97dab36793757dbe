/*
 * Static helpers used across the app: blocking dialogs that either continue or end the process,
 * URL parsing for extensions, ids and one video page pattern, date strings in fixed US-locale
 * formats, storage roots found by parsing mount output, string trimming and cleanup, and clipboard
 * access. Methods are independent apart from showDisclaimerDialog, which opens showMessageDialog
 * after acceptance, and normalizeString, which chains trimLeading and trimTrailing. Dialog,
 * preference and clipboard helpers need an Android Context, and copyToClipboard needs it to be an
 * Activity.
 */
package com.selrelio.justvideodownload;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Always prints two decimals, so 5.5 becomes "5.50" and 5.456 becomes "5.46".
     */
    private static DecimalFormat DOWNLOAD_SIZE_FORMATTER = new DecimalFormat("0.00");
    public static String distributionChannel = "GooglePlay";

    public static boolean showDisclaimer = false;

    /**
     * Logging hook, does nothing.
     * @param tag
     * @param object
     */
    public static void logMessage(String tag, Object object){
    }

    /**
     * Shows disclaimer pop-up.
     * @param context
     */
    public static void showDisclaimerDialog(final Context context, final SharedPreferences.Editor editor) {

        // show() has to come before findViewById, because the dialog's message TextView only
        // exists once the dialog is shown.
        TextView textView = (new AlertDialog.Builder(context))
                .setMessage(R.string.disclaimer_full)
                .setTitle(context.getResources().getString(R.string.just_video_download_disclaimer))
                .setIcon(R.drawable.ic_info_outline_black_24dp)
                .setCancelable(false)
                .setNeutralButton(context.getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dial, int arg1) {
                        // Acceptance is recorded as false under "disclaimerFull", and commit
                        // writes it synchronously before the help dialog opens.
                        editor.putBoolean("disclaimerFull", false);
                        editor.commit();
                        // The help dialog gets closeApp false, so closing it leaves the app
                        // running.
                        showMessageDialog(context, context.getString(R.string.helpTitle), context.getString(R.string.help), false);
                    }
                })
                .setNegativeButton(context.getString(R.string.alertClose), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining ends the whole process; because the dialog is not cancelable,
                        // back or outside taps cannot dismiss it, so the user must pick one of the
                        // two buttons.
                        System.exit(0);
                    }
                })
                .show()
                .findViewById(android.R.id.message);

        // Without a LinkMovementMethod, links in the disclaimer text are drawn but do nothing when
        // tapped.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * shows dialog message
     * @param context
     * @param title
     * @param message
     * @param closeApp
     */
    public static void showMessageDialog(Context context, String title, String message, final boolean closeApp) {
        (new AlertDialog.Builder(context))
                .setMessage(message)
                .setTitle(title)
                .setIcon(R.mipmap.ic_launcher_round)
                .setCancelable(false)
                .setNegativeButton(context.getString(R.string.alertClose), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The button always dismisses the dialog; only when closeApp is true does
                        // it also end the process.
                        if(closeApp)
                            System.exit(0);
                    }
                })
                .show();
    }

    /**
     * Extracts file extension from the URL.
     *
     * @param url file URL
     * @return extension of file from url, for example for URL http://www.example.com/file.doc you'll get doc
     */
    public static String extractExtension(String url) {

        // Stays null when no extension is found; url itself must not be null.
        String extension = null;

        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        // A URL with no dot after its last "/" returns null; a dot in the host name or a folder
        // is no extension.
        if (url.lastIndexOf(".") <= url.lastIndexOf("/")) {
            // We don't have extension
        } else {
            // Takes the text after the last dot, so the trimmed example gives "MP4".
            extension = url.substring(url.lastIndexOf(".") + 1);
            if (extension.indexOf("%") > -1) {
                // Cuts at the first percent escape, so "mp4%3Fx" gives "mp4".
                extension = extension.substring(0, extension.indexOf("%"));
            }
            if (extension.indexOf("/") > -1) {
                extension = extension.substring(0, extension.indexOf("/"));
            }
            // Lowercasing lets "MP4" and "mp4" compare equal for callers.
            extension = extension.toLowerCase();
        }
        return extension;
    }

    /**
     * Returns a date one week from now in string format.
     *
     * @return a date one week from now in format yyyy-MM-dd
     */
    public static String getDateAfterWeek() {
        // Locale.US keeps ASCII digits whatever the device language.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance(Locale.US);
        // Adding days rolls over month and year ends.
        calendar.add(Calendar.DATE, 7);
        return dateFormatter.format(calendar.getTime());
    }

    /**
     * Returns a date now in string format.
     *
     * @return a date now in format yyyy-MM-dd
     */
    public static String getCurrentDate() {
        return (new SimpleDateFormat("yyyy-MM-dd", Locale.US)).format(new Date().getTime());
    }

    /**
     * Returns a timestamp in string format.
     *
     * @return a date now in format yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentDateTime() {
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)).format(new Date().getTime());
    }

    /**
     * Returns a timestamp in string format.
     *
     * @return a date now in format yyyyMMdd_HHmmss
     */
    public static String getTimestampForFile() {
        // No spaces or colons, so it fits in file names and sorts chronologically as plain text.
        return (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)).format(new Date());
    }


    /**
     * Returns the language name of the default locale.
     *
     * @return language name like german
     */
    public static String getLanguageName() {

        String name = "english";

        // Only the language code is checked and the region is ignored, so any German variant maps
        // to "german"; unlisted codes keep "english".
        switch (Locale.getDefault().getLanguage()) {
            case "ar":
                name = "arabic";
                break;

            case "de":
                name = "german";
                break;

            case "es":
                name = "spanish";
                break;

            case "fr":
                name = "french";
                break;

            case "pt":
                name = "portuges";
                break;

            default:
                break;
        }

        return name;
    }

    /**
     * Gets the download folder from the preferences, or the default one if it isn't set
     *
     * @return
     */
    public static String getDownloadFolder(Context context) {
        // The fallback path is returned only when the "downloadFolder" key was never stored; a
        // stored value is returned without checking that the folder exists.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("downloadFolder", "/storage/emulated/0/Download/Qdownloader");
    }

    /**
     * Returns is the a valid facebook URL  for videos.
     *
     * @return true/false
     */
    public static boolean isFacebookVideoUrl(String url) {
        final String patternStr = "^(?:(?:https?:)?\\/\\/)?(?:www\\.)?(?:m\\.)?facebook\\.com\\/[a-zA-Z0-9\\.]+\\/videos\\/(?:[a-z0-9\\.]+\\/)?([0-9]+)\\/?(?:\\?.*)?$";
        final Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(url);
        // matches() requires the whole string to fit, so extra text before or after fails.
        return matcher.matches();
    }

    // Method which extracts the correct file extension from the name string passed to it from a file object

    public static String getFileExtension(String name) {
        // Order matters, because the first listed entry found anywhere in the name wins.
        String extensions[] = {".apk", ".mp3", ".ape", ".mp4", ".avi", ".wmv",
                ".wav", ".asf", ".mpg", ".3gp", ".amr", ".ogg", ".oga", ".ogv",
                ".wma", ".doc", ".ppt", ".pps", ".ppx", ".xls", ".chm", ".txt",
                ".zip", ".rar", ".pdf", ".mkv", ".swf", ".flv", ".pcs", ".mov"};

        for (int i = 0; i < extensions.length; i++) {
            // contains is not an ending check, so "a.mp3.mp4" returns ".mp3".
            if (name.contains(extensions[i])) {
                Log.i("getFileExtension", "Found - " + extensions[i]);
                return extensions[i];
            }
        }

        try {
            // Falls back to the last dot plus three characters, so "file.webm" gives ".web".
            return name.substring(name.lastIndexOf("."), name.lastIndexOf(".") + 4);
        } catch (StringIndexOutOfBoundsException e) {
            // Reached when there is no dot, because the start index of -1 throws, or when fewer
            // than three characters follow the dot, as in "file.js".
            return "";
        }
    }

    /**
     * Reads an asset file as a UTF-8 string.
     *
     * @return file content
     */
    public static String readAssetAsString(Context context, String file) {

        String fileJson = "";

        try {
            InputStream is = context.getAssets().open(file);
            // Reads the whole asset in one buffer sized by available().
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            fileJson = new String(buffer, Charset.forName("UTF-8"));
        } catch (IOException ex) {
            ex.printStackTrace();
            // On a read failure the stack trace is printed and the empty string is returned.
            return fileJson;
        }

        return fileJson;
    }

    //
    // This method returns a array of files containg all the possible root directory found
    // by analyzing the output of the unix command mount
    //
    public static ArrayList<File> listStorageRoots() {
        ArrayList<File> results = new ArrayList<File>();
        // Primary external storage is added first, so the list is never empty, even when mount
        // fails.
        results.add(Environment.getExternalStorageDirectory());

        String mounts = "";

        try {
            Process process = new ProcessBuilder().command("mount")
                    .redirectErrorStream(true).start();
            process.waitFor();
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int read;
            // The output is read after the command exits, appended chunk by chunk.
            while ((read = is.read(buffer)) != -1) {
                mounts = mounts + new String(buffer, 0, read);
            }
            is.close();
        } catch (Exception e) {
            // Any failure keeps whatever text was gathered so far, possibly none.
            e.printStackTrace();
        }

        String[] lines = mounts.split("\n");

        for (String line : lines) {
            // Lines mentioning "asec" are skipped whatever their case.
            if (!line.toLowerCase(Locale.US).contains("asec")) {
                if (line.matches(
                        "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                    String[] parts = line.split(" ");
                    for (String part : parts) {
                        // For "/dev/block/vold/x /mnt/sd vfat rw", the device token holds "vold"
                        // and is skipped, leaving "/mnt/sd".
                        if (part.startsWith("/"))
                            if (!part.toLowerCase(Locale.US).contains("vold")) {
                                File f = new File(part);
                                // File equality compares paths, so a root listed twice is added
                                // once.
                                if (!results.contains(f)) {
                                    results.add(f);
                                }
                            }
                    }
                }
            }
        }

        Log.i("out",results.toString());

        return results;
    }

    public static Date parseDate(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        try {
            // A string such as "2x-01-01" or text that does not start with a yyyy-MM-dd date makes
            // parse throw, and the method returns null.
            return dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }


    public static String extractTweetId(String url) {
        try {
            String[] arr = url.split("\\/");
            String requiredStr = arr[5];
            String[] split = requiredStr.split("\\?");
            String tweetId = split[0];
            return tweetId;
        } catch (Exception e) {
            Log.d("TEST", "getTweetId: " + e.getLocalizedMessage());
            // Any failure, such as fewer than six segments, returns null.
            return null;
        }
    }

    public static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        // A read-only mount reports a different state, so it returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on how many running services are returned; names are
        // compared fully qualified.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static String trimLeading(String s) {
        int i = 0;
        // Skips every leading char that Character.isWhitespace accepts; an all-blank string
        // becomes "".
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return s.substring(i);
    }

    public static String normalizeString(String s) {
        Log.i("normalizzaStringaInizio",s);
        // Trims both ends, then removes each % & ! ? = @, so " a=b?c! " gives "abc".
        s = trimTrailing(trimLeading(s)).replace("%", "").replace("&", "").replace("!", "").replace("?", "").replace("=", "").replace("@", "");
        Log.i("normalizzaStringaFine",s);
        return s;
    }

    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            ClipDescription description = clipboard.getPrimaryClipDescription();
            ClipData clip = clipboard.getPrimaryClip();
            // Only plain-text clips are read, and only the first item; otherwise the method falls
            // through to null.
            if (clip != null && description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                // An item without text becomes the four-letter string "null" through
                // String.valueOf.
                return String.valueOf(clip.getItemAt(0).getText());
            }
        }
        return null;
    }

    public static String trimTrailing(String s) {
        int i = s.length() - 1;
        // i stops on the last non-blank char, or at -1 when every char is blank.
        while (i >= 0 && Character.isWhitespace(s.charAt(i))) {
            i--;
        }
        // substring(0, i + 1) keeps everything through that char, so "ab  " gives "ab" and an
        // all-blank string gives "".
        return s.substring(0, i + 1);
    }

    /**
     * The context must be an Activity, because the clip is set on its UI thread, so callers may
     * invoke this from any thread.
     */
    public static void copyToClipboard(final Context context, final String text) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The same text is used as both the clip's label and its content.
                ClipData clip = ClipData.newPlainText(text, text);
                clipboard.setPrimaryClip(clip);
            }
        });
    }
}
