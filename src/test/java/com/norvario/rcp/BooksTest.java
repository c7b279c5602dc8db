/*
 * Robolectric tests for book download, the bookshelf and reading. They drive the Elf bridge that
 * the web page calls, then check the progress dialog, the files in external storage's down
 * directory, the bookshelf database and the command the app sends back to the page. Downloads are
 * served from files the test writes under WWW/BookDir. Reading uses a book encrypted here in the
 * format that JtestsecretAES.decryptMAC3 expects.
 */
package com.norvario.rcp;

import static com.norvario.rcp.TestSupport.WWW;
import static com.norvario.rcp.TestSupport.elf;
import static com.norvario.rcp.TestSupport.lastCommand;
import static com.norvario.rcp.TestSupport.lastScript;
import static com.norvario.rcp.TestSupport.next;
import static com.norvario.rcp.TestSupport.shows;
import static com.norvario.rcp.TestSupport.startLoggedIn;
import static com.norvario.rcp.TestSupport.waitFor;
import static com.norvario.rcp.WebShellTest.call;
import static com.norvario.rcp.WebShellTest.openPage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Environment;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.norvario.rcp.algorithm.JtestsecretAES;
import com.norvario.rcp.db.DBHelper;
import com.norvario.rcp.utils.BaseJavaScriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * J8 book download, J9 bookshelf, J10 read a book.
 */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {

    /**
     * This is where the app keeps downloaded and decrypted books.
     */
    private static File down(String name) {
        return new File(Environment.getExternalStorageDirectory(), "down/" + name);
    }

    @Test
    public void downloadFromTheHomePage() throws Exception {
        download(startLoggedIn("t8", "rcp"));
    }

    @Test
    public void downloadFromTheLibraryPage() throws Exception {
        download(openPage(startLoggedIn("t8", "rcp"), "library"));
    }

    private static void download(Activity page) throws Exception {
        byte[] book = new byte[200000];
        new Random().nextBytes(book);
        String s9id = "book-" + System.nanoTime() + ".pdf.enc";
        new File(WWW, "BookDir").mkdirs();
        Files.write(new File(WWW, "BookDir/" + s9id).toPath(), book);

        elf(page).webCallApp("{\"Command\":\"Download\",\"Args\":{\"path\":\"https://services.example/\",\"entity\":"
                + "{\"name\":\"内科学\",\"s9id\":\"" + s9id + "\",\"author\":\"王\",\"cover\":\"c.png\"}}}");
        // The dialog must already be showing when webCallApp returns, before the download
        // finishes.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // waitFor keeps running main-thread tasks while the download's thread works; once the
        // download is done, the page's last script names BookDownloaded.
        waitFor("BookDownloaded", () -> lastScript(page) != null && lastScript(page).contains("BookDownloaded"));

        assertEquals("BookDownloaded", lastCommand(page).getString("Command"));
        assertFalse(progress.isShowing());
        // The stored file matches the served bytes exactly, so the download saves the book
        // unchanged under its s9id.
        assertArrayEquals(book, Files.readAllBytes(down(s9id).toPath()));
        assertTrue(elf(page).isBookDownloaded(s9id));
    }

    @Test
    public void aFailedDownloadIsNotRecorded() {
        BaseWebActivity home = startLoggedIn("t8", "rcp");
        // No file named missing.pdf.enc is written under WWW, so this download fails.
        elf(home).webCallApp("{\"Command\":\"Download\",\"Args\":{\"path\":\"https://services.example/\",\"entity\":"
                + "{\"name\":\"内科学\",\"s9id\":\"missing.pdf.enc\",\"author\":\"王\",\"cover\":\"c.png\"}}}");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor("the download's end", () -> !progress.isShowing());
        assertEquals("执行失败", ShadowToast.getTextOfLatestToast());
        assertFalse(elf(home).isBookDownloaded("missing.pdf.enc"));
        // String.valueOf turns a null last script into "null", so the check also holds when no
        // script ran at all.
        assertFalse(String.valueOf(lastScript(home)).contains("BookDownloaded"));
    }

    @Test
    public void bookshelfListsSearchesAndDeletes() throws JSONException {
        BaseJavaScriptInterface elf = elf(startLoggedIn("t9", "rcp"));
        // Books added straight through DBHelper appear in what the bridge returns, which shows
        // that the bridge reads the same table.
        DBHelper.addBook(new String[]{"内科学", "b1.pdf.enc", "王", "c1.png"});
        DBHelper.addBook(new String[]{"外科学", "b2.pdf.enc", "李", "c2.png"});

        JSONArray all = new JSONArray(elf.bookSheet());
        assertEquals(2, all.length());
        // The first object is the first book added, with all four columns in place.
        JSONObject first = all.getJSONObject(0);
        assertEquals("内科学 b1.pdf.enc 王 c1.png", first.getString("name") + " " + first.getString("s9id") + " "
                + first.getString("author") + " " + first.getString("cover"));
        JSONArray found = new JSONArray(elf.searchBooks("外科"));
        assertEquals(1, found.length());
        assertEquals("b2.pdf.enc", found.getJSONObject(0).getString("s9id"));
        // % is matched as a literal character, not as a LIKE wildcard, so it finds neither book.
        assertEquals(0, new JSONArray(elf.searchBooks("%")).length());

        assertTrue(elf.isBookDownloaded("b1.pdf.enc"));
        elf.deleteBookByS9id("b1.pdf.enc");
        assertFalse(elf.isBookDownloaded("b1.pdf.enc"));
        // Deleting by s9id leaves only the second book.
        assertEquals(1, new JSONArray(elf.bookSheet()).length());
    }

    @Test
    public void readDecryptsTheBookIntoTheViewer() throws Exception {
        BaseWebActivity home = startLoggedIn("t10", "rcp");
        byte[] pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        down("").mkdirs();
        // down("") is the down directory itself; the encrypted book is written there as X.pdf.enc.
        Files.write(down("X.pdf.enc").toPath(), encrypt(pdf));

        call(home, "{\"Command\":\"read\",\"Args\":{\"s9id\":\"X.pdf.enc\"}}");
        Activity viewer = next();
        assertTrue(viewer instanceof MuPDFActivity);
        // Reading strips .enc from the name and writes the plain PDF beside the encrypted file.
        assertArrayEquals(pdf, Files.readAllBytes(down("X.pdf").toPath()));
        // The viewer shows the decrypted file's name and its size, 77 bytes for this PDF.
        assertTrue(shows(viewer).contains("X.pdf (" + pdf.length + " bytes)"));

        // An s9id with a path part, or without the .enc suffix, starts no activity.
        call(home, "{\"Command\":\"read\",\"Args\":{\"s9id\":\"../X.pdf.enc\"}}");
        call(home, "{\"Command\":\"read\",\"Args\":{\"s9id\":\"X.pdf\"}}");
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** A book as the portal serves it: a random IV, then the AES/CBC cipher text under the app's key. */
    private static byte[] encrypt(byte[] plain) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(JtestsecretAES.KEY.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plain);
        // The file is the IV followed by the cipher text. PKCS5 padding rounds up to whole 16-byte
        // blocks, so the 77-byte PDF gives 80 bytes of cipher text and a 96-byte file.
        byte[] book = new byte[16 + cipherText.length];
        System.arraycopy(iv, 0, book, 0, 16);
        System.arraycopy(cipherText, 0, book, 16, cipherText.length);
        return book;
    }
}
