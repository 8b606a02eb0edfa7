/*
 * Packs many unrelated helper roles into one class. The constructor picks a role, records it in
 * $r8$classId and fills the two Object fields mQuery and mBindArgs with that role's data. Each
 * method then casts those fields to the types its role expects, so calling a method on an instance
 * built for another role generally fails at the first cast or field access. Roles include SQL text
 * with bind arguments for a FrameworkSQLiteProgram, ZipCrypto header and data encryption, emoji
 * handling for an EditText, fragment lifecycle forwarding, a cross-process file lock, window-inset
 * padding for a bottom sheet, and JSON persistence of an installation entry. The largest part is a
 * statement interpreter: role 13 maps command names to zzaw handlers, and zza(MetadataRepo, zzaq)
 * routes each statement to its handler's family of operations. A settings lookup pairs a role-1
 * loader holding a Context with a role-14 query that reads through a shared, versioned cache.
 */
package androidx.sqlite.db;

import _COROUTINE._BOUNDARY;
import _COROUTINE._BOUNDARY$$ExternalSyntheticOutline0;

import android.animation.Animator;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Handler;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.R$styleable;
import androidx.core.app.ActivityCompat$1;
import androidx.core.graphics.Insets;
import androidx.core.os.CancellationSignal$OnCancelListener;
import androidx.core.provider.FontRequestWorker$TypefaceResult;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsCompat$Impl;
import androidx.emoji2.text.MetadataRepo;
import androidx.emoji2.viewsintegration.EmojiEditTextHelper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManagerImpl;
import androidx.preference.Preference;
import androidx.preference.Preference$OnPreferenceClickListener;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.room.Room;
import androidx.sqlite.db.framework.FrameworkSQLiteProgram;
import androidx.transition.Transition;
import androidx.transition.ViewOverlayApi18;

import com.google.android.gms.internal.measurement.zzad;
import com.google.android.gms.internal.measurement.zzaf;
import com.google.android.gms.internal.measurement.zzag;
import com.google.android.gms.internal.measurement.zzai;
import com.google.android.gms.internal.measurement.zzaj;
import com.google.android.gms.internal.measurement.zzak;
import com.google.android.gms.internal.measurement.zzal;
import com.google.android.gms.internal.measurement.zzap;
import com.google.android.gms.internal.measurement.zzaq;
import com.google.android.gms.internal.measurement.zzar;
import com.google.android.gms.internal.measurement.zzas;
import com.google.android.gms.internal.measurement.zzat;
import com.google.android.gms.internal.measurement.zzaw;
import com.google.android.gms.internal.measurement.zzax;
import com.google.android.gms.internal.measurement.zzay;
import com.google.android.gms.internal.measurement.zzbk;
import com.google.android.gms.internal.measurement.zzbv;
import com.google.android.gms.internal.measurement.zzcg;
import com.google.android.gms.internal.measurement.zzfr;
import com.google.android.gms.internal.measurement.zzfu;
import com.google.android.gms.internal.measurement.zzfx;
import com.google.android.gms.internal.measurement.zzg;
import com.google.android.gms.internal.measurement.zzgb;
import com.google.android.gms.internal.measurement.zzge;
import com.google.android.gms.internal.measurement.zzgj;
import com.google.android.gms.internal.measurement.zzgq;
import com.google.android.gms.internal.measurement.zzn;
import com.google.android.gms.measurement.internal.zzfv;
import com.google.android.gms.measurement.internal.zzio;
import com.google.android.gms.measurement.internal.zzmp;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior$3;
import com.google.android.material.internal.ViewUtils$RelativePadding;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.local.AutoValue_PersistedInstallationEntry;
import com.google.firebase.installations.local.PersistedInstallation$RegistrationStatus;
import com.daltavel.api.cls.Reader$Exceptionotify;
import com.daltavel.api.cls.Reader$MsgObj;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lingala.zip4j.crypto.Encrypter;
import net.lingala.zip4j.crypto.engine.ZipCryptoEngine;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.DigitalSignature;
import net.lingala.zip4j.util.RawIO;

import org.json.JSONException;
import org.json.JSONObject;

import slr.rfidlib.SLRLib$1;

// Several helpers share this class; $r8$classId selects which role an instance plays.
public final class SimpleSQLiteQuery implements zzgj, CancellationSignal$OnCancelListener, Preference$OnPreferenceClickListener, SupportSQLiteQuery, zzfv, OnApplyWindowInsetsListener, Encrypter {
    /**
     * Set only by the constructors in this class. Only onCancel and toString branch on it; every
     * other method assumes its role and casts the fields without checking the id.
     */
    public int $r8$classId;
    /**
     * Second data slot, whose type depends on the role. Examples are the Object[] bind arguments
     * (possibly null), a Handler, the FragmentManagerImpl, an EmojiEditTextHelper, the FileLock,
     * the FirebaseApp, the fallback zzaw handler, the loader instance, or the encryption header
     * bytes.
     */
    public Object mBindArgs;
    /**
     * First data slot, whose type depends on the role. Examples are the SQL String, a
     * ZipCryptoEngine, the EditText, the callback list, the FileChannel, the Context, the command
     * map, the lazily built data File, or the lookup key.
     */
    public Object mQuery;
    /**
     * Static instance whose content observer zza$1 unregisters before setting this field to null;
     * reads and writes in zza$1 happen under the class lock.
     */
    public static SimpleSQLiteQuery zza;

    /**
     * mBindArgs stays null here, so bindTo returns without binding anything and getSql returns the
     * string exactly as given.
     */
    public SimpleSQLiteQuery(String query, int none) {
        // Every id other than 20 is the plain query holder (id 0) without bind arguments.
        this.$r8$classId = none != 20 ? 0 : none;
        this.mQuery = query;
    }

    /**
     * Builds two parallel arrays in which the two ints are paired, in order, with fractions 0.0
     * and 1.0. For example, (a, b) gives mQuery {a, b} and mBindArgs {0.0f, 1.0f}.
     */
    public SimpleSQLiteQuery(int user, int zipVersion) {
        this.$r8$classId = 4;
        this.mQuery = new int[]{user, zipVersion};
        this.mBindArgs = new float[]{0.0f, 1.0f};
    }

    /**
     * Copies two lists into parallel int and float arrays sized by the first list. appOps must
     * hold at least as many Float entries as list holds Integer entries, or get throws
     * IndexOutOfBoundsException, and a null entry fails when unboxed.
     */
    public SimpleSQLiteQuery(ArrayList list, ArrayList appOps) {
        this.$r8$classId = 4;
        int opsCount = list.size();
        this.mQuery = new int[opsCount];
        this.mBindArgs = new float[opsCount];
        int i = 0;
        while (i < opsCount) {
            ((int[]) this.mQuery)[i] = ((Integer) list.get(i)).intValue();
            ((float[]) this.mBindArgs)[i] = ((Float) appOps.get(i)).floatValue();
            i++;
        }
    }

    /**
     * Three-value form of the two-int constructor, with the middle value at fraction 0.5; for
     * example, (a, b, c) pairs with {0.0f, 0.5f, 1.0f}.
     */
    public SimpleSQLiteQuery(int user, int gmsVersionCode, int lastValue) {
        this.$r8$classId = 4;
        this.mQuery = new int[]{user, gmsVersionCode, lastValue};
        this.mBindArgs = new float[]{0.0f, 0.5f, 1.0f};
    }

    /**
     * Builds the roles that need fresh containers, selected by the id itself. Ids not listed leave
     * both fields null, and id 24 returns before touching them, which also leaves them null.
     */
    public SimpleSQLiteQuery(int version) {
        this.$r8$classId = version;
        switch (version) {
            case 12:
                // Two rule maps with Integer keys; zza(MetadataRepo, RawIO) walks both in
                // ascending key order, the first with buffer rollback and the second without.
                this.mQuery = new TreeMap();
                this.mBindArgs = new TreeMap();
                return;
            case 13:
                // Command-name map plus a fallback handler. mQuery must already be the map before
                // the registration calls below, because zza(zzaw) puts into it. The zzaw built
                // with 6 is not passed to zza(zzaw), so it is reached only for names absent from
                // the map.
                this.mQuery = new HashMap();
                this.mBindArgs = new zzaw(6);
                // Each call maps every command in that handler's list to the handler. If two lists
                // shared a command, the later registration would replace the earlier one.
                zza(new zzaw(0));
                zza(new zzaw(1));
                zza(new zzaw(2));
                zza(new zzaw(3));
                zza(new zzaw(4));
                zza(new zzaw(5));
                zza(new zzaw(7));
                return;
            // Ids 22 and 28 only receive fresh containers here: two empty Rect objects, or an
            // empty ArrayList paired with a new DigitalSignature.
            case 22:
                this.mQuery = new Rect();
                this.mBindArgs = new Rect();
                return;
            case 24:
                return;
            case 28:
                this.mQuery = new ArrayList();
                this.mBindArgs = new DigitalSignature();
                return;
            default:
                this.mQuery = null;
                this.mBindArgs = null;
                return;
        }
    }

    /**
     * Lifecycle-forwarding role. It keeps the owning FragmentManagerImpl in mBindArgs and a
     * CopyOnWriteArrayList of callbacks in mQuery, which can be iterated while other threads add
     * or remove entries without ConcurrentModificationException.
     */
    public SimpleSQLiteQuery(FragmentManagerImpl fragmentManager) {
        this.$r8$classId = 7;
        this.mQuery = new CopyOnWriteArrayList();
        this.mBindArgs = fragmentManager;
    }

    /**
     * Role 11 builds a ClassName{key=value, ...} string: mBindArgs supplies the class name, add
     * appends entries to mQuery, and toString joins them. The instance passes through
     * Room.checkNotNull before it is stored.
     */
    public SimpleSQLiteQuery(Object instance) {
        this.$r8$classId = 11;
        Room.checkNotNull(instance);
        this.mBindArgs = instance;
        this.mQuery = new ArrayList();
    }

    /**
     * textView.getClass() makes a null argument fail here with NullPointerException rather than at
     * a later use.
     */
    public SimpleSQLiteQuery(TextView textView) {
        this.$r8$classId = 3;
        textView.getClass();
        this.mQuery = textView;
    }

    /**
     * Delivers a font request result on the Handler in mBindArgs, with the ViewOverlayApi18 in
     * mQuery passed to the runnable. A result code of 0 posts a runnable carrying the loaded
     * typeface, and any other code posts one carrying that code. Both outcomes therefore run later
     * on the Handler's thread rather than inside this call.
     */
    public final void onTypefaceResult(FontRequestWorker$TypefaceResult requestResult) {
        int i = requestResult.mResult;
        ViewOverlayApi18 overlay;
        if (i == 0) {
            overlay = (ViewOverlayApi18) this.mQuery;
            ((Handler) this.mBindArgs).post(new Reader$Exceptionotify(this, overlay, requestResult.mTypeface, 1));
            return;
        }
        overlay = (ViewOverlayApi18) this.mQuery;
        ((Handler) this.mBindArgs).post(new ActivityCompat$1(i, 3, this, overlay));
    }

    @Override
    public final void onPreferenceClick(Preference preference) {
        ((PreferenceGroup) this.mQuery).setInitialExpandedChildrenCount(Integer.MAX_VALUE);
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) this.mBindArgs;
        Handler handler = adapter.mHandler;
        SLRLib$1 syncRunnable = adapter.mSyncRunnable;
        // Removing the runnable before posting it leaves at most one copy in the queue, so several
        // quick clicks cause one resync rather than several.
        handler.removeCallbacks(syncRunnable);
        handler.post(syncRunnable);
        ((PreferenceGroup) this.mQuery).getClass();
    }

    /**
     * Generic role constructor that stores only mBindArgs; mQuery stays null.
     */
    public SimpleSQLiteQuery(int i, Object obj) {
        this.$r8$classId = i;
        this.mBindArgs = obj;
    }

    /**
     * Settings-loader role. It keeps the Context and registers a zzgq observer on zzfu.zza with
     * notifyForDescendants set to true, so changes under that URI also reach it. zza$1 later
     * unregisters the observer of whichever instance the static zza field holds.
     */
    public SimpleSQLiteQuery(Context context) {
        this.$r8$classId = 1;
        this.mQuery = context;
        this.mBindArgs = new zzgq(null);
        context.getContentResolver().registerContentObserver(zzfu.zza, true, (ContentObserver) this.mBindArgs);
    }

    /**
     * Emoji role: mQuery is the EditText and mBindArgs an EmojiEditTextHelper built on it.
     * loadFromAttributes, onCreateInputConnection and getKeyListener all go through that helper.
     */
    public SimpleSQLiteQuery(EditText editText) {
        this.$r8$classId = 2;
        this.mQuery = editText;
        this.mBindArgs = new EmojiEditTextHelper(editText);
    }

    /**
     * Stores the first argument in mQuery and the last in mBindArgs; acquire calls it as (channel,
     * 25, lock).
     */
    public SimpleSQLiteQuery(Object token, int version, Object object) {
        this.$r8$classId = version;
        this.mBindArgs = object;
        this.mQuery = token;
    }

    /**
     * Argument order is the reverse of the constructor above: the first argument goes to mBindArgs
     * and the second to mQuery. zza(String) relies on this when it passes (this, key, 14), which
     * gives zza() its loader in mBindArgs and its key in mQuery.
     */
    public SimpleSQLiteQuery(Object token, Object obj, int i) {
        this.$r8$classId = i;
        this.mBindArgs = token;
        this.mQuery = obj;
    }

    /**
     * Sets up ZipCrypto encryption for one entry and leaves its 12-byte encryption header, already
     * encrypted, in mBindArgs. A null or empty password is rejected before any key work.
     */
    public SimpleSQLiteQuery(char[] password, long crc, boolean includeKey) throws ZipException {
        this.$r8$classId = 27;
        this.mQuery = new ZipCryptoEngine();
        if (password == null || password.length <= 0) {
            throw new ZipException("input password is null or empty, cannot initialize standard encrypter");
        }
        ((ZipCryptoEngine) this.mQuery).initKeys(password, includeKey);
        // The random bytes are first passed through encryptByte, which transforms each byte and
        // advances the key state; the transformed bytes become the header contents.
        byte[] headerBytes = new byte[12];
        Random random = new SecureRandom();
        for (int i = 0; i < 12; i++) {
            headerBytes[i] = encryptByte((byte) random.nextInt(256));
        }
        this.mBindArgs = headerBytes;
        ((ZipCryptoEngine) this.mQuery).initKeys(password, includeKey);
        byte[] header = (byte[]) this.mBindArgs;
        // Bytes 11 and 10 carry the top two bytes of the CRC. For example, crc 0x12345678 gives
        // header[11] = 0x12 and header[10] = 0x34, since the byte cast keeps only the low 8 bits
        // of each shift. In ZIP traditional encryption these bytes let a reader test a password
        // after decrypting the header.
        header[11] = (byte) (crc >>> 24);
        header[10] = (byte) (crc >>> 16);
        // Encrypts the whole header in place. This advances the keys past these 12 bytes, so later
        // encryptData calls on the entry continue the same key stream.
        encryptData(header, 0, header.length);
    }

    @Override
    public final String getSql() {
        return (String) this.mQuery;
    }

    /**
     * The key byte comes from keys[2] before the update: temp = keys[2] | 2, and bits 8 to 15 of
     * temp * (temp ^ 1) are XORed with the plaintext, while updateKeys receives the plaintext
     * byte. Example: keys[2] = 0 gives temp 2, 2 * 3 = 6, 6 >>> 8 = 0, so the byte passes through
     * unchanged. With keys[2] = 0x100, temp is 258, 258 * 259 = 66822, and 66822 >>> 8 = 261,
     * whose low byte is 0x05.
     */
    public final byte encryptByte(byte b) {
        int temp = ((ZipCryptoEngine) this.mQuery).keys[2] | 2;
        ((ZipCryptoEngine) this.mQuery).updateKeys(b);
        return (byte) (b ^ ((byte) ((temp * (temp ^ 1)) >>> 8)));
    }

    @Override
    public final int encryptData(byte[] buff, int offset, int lengthToRead) throws ZipException {
        if (lengthToRead < 0) {
            throw new ZipException("invalid length specified to decrpyt data");
        }
        for (int i = offset; i < offset + lengthToRead; i++) {
            buff[i] = encryptByte(buff[i]);
        }
        return lengthToRead;
    }

    @Override
    public final void bindTo(FrameworkSQLiteProgram program) {
        Object[] bindArgs = (Object[]) this.mBindArgs;
        if (bindArgs == null) {
            return;
        }
        int length = bindArgs.length;
        int i = 0;
        while (i < length) {
            Object obj = bindArgs[i];
            // Bind indexes are 1-based.
            int index = i + 1;
            if (obj == null) {
                program.bindNull(index);
            } else if (obj instanceof byte[]) {
                program.bindBlob(index, (byte[]) obj);
            } else if (obj instanceof Float) {
                program.bindDouble(index, (double) ((Float) obj).floatValue());
            } else if (obj instanceof Double) {
                program.bindDouble(index, ((Double) obj).doubleValue());
            } else if (obj instanceof Long) {
                program.bindLong(index, ((Long) obj).longValue());
            } else if (obj instanceof Integer) {
                int intValue = ((Integer) obj).intValue();
                program.bindLong(index, (long) intValue);
            } else if (obj instanceof Short) {
                int intValue = ((Short) obj).shortValue();
                program.bindLong(index, (long) intValue);
            } else if (obj instanceof Byte) {
                int intValue = ((Byte) obj).byteValue();
                program.bindLong(index, (long) intValue);
            } else if (obj instanceof String) {
                // bindString takes the value before the index, unlike the other bind calls here.
                program.bindString((String) obj, index);
            } else if (obj instanceof Boolean) {
                program.bindLong(index, ((Boolean) obj).booleanValue() ? 1L : 0L);
            } else {
                throw new IllegalArgumentException("Cannot bind " + obj + " at index " + index + " Supported types: null, byte[], float, double, long, int, short, byte, string");
            }
            // Reusing the 1-based index as the next 0-based position moves the loop forward by
            // one.
            i = index;
        }
    }

    /**
     * Reads one boolean from the AppCompatTextView styleable at index 14, defaulting to true when
     * the attribute is absent, and uses it to switch emoji processing on the helper on or off.
     */
    public final void loadFromAttributes(AttributeSet set, int defStyle) {
        TypedArray a = ((EditText) this.mQuery).getContext().obtainStyledAttributes(set, R$styleable.AppCompatTextView, defStyle, 0);
        boolean state = true;
        try {
            if (a.hasValue(14)) {
                state = a.getBoolean(14, true);
            }
        } finally {
            // Recycling in finally gives the TypedArray back even when reading it throws.
            a.recycle();
        }
        ((EmojiEditTextHelper) this.mBindArgs).mHelper.setEnabled(state);
    }

    /**
     * With no base connection there is nothing to wrap, so null is returned; otherwise the helper
     * wraps the given connection for this editor.
     */
    public final InputConnection onCreateInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
        if (inputConnection == null) {
            ((EmojiEditTextHelper) this.mBindArgs).getClass();
            return null;
        }
        return ((EmojiEditTextHelper) this.mBindArgs).mHelper.onCreateInputConnection(inputConnection, editorInfo);
    }

    public final KeyListener getKeyListener(KeyListener keyListener) {
        // Number-only key listeners are returned as given. Every other listener, including null,
        // which fails the instanceof test, goes to the helper to be wrapped.
        if (keyListener instanceof NumberKeyListener) {
            return keyListener;
        }
        return ((EmojiEditTextHelper) this.mBindArgs).mHelper.getKeyListener(keyListener);
    }

    /**
     * All dispatch methods below share this shape. When the manager has a parent fragment, the
     * event first goes to the dispatcher of that parent's own manager with recursive set to true,
     * and then the callback list in mQuery is visited.
     */
    public final void dispatchOnFragmentPreAttached(boolean recursive) {
        FragmentManagerImpl fragmentManagerImpl = (FragmentManagerImpl) this.mBindArgs;
        Context context = fragmentManagerImpl.mHost.mContext;
        Fragment parent = fragmentManagerImpl.mParent;
        if (parent != null) {
            // Forwarding to the parent's dispatcher first means ancestor managers see the event
            // before this manager's own callback list is walked.
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchOnFragmentPreAttached(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.mQuery).iterator();
        if (it.hasNext()) {
            _BOUNDARY$$ExternalSyntheticOutline0.m(it.next());
            throw null;
        }
    }

    /**
     * Same parent-first forwarding as the pre-attach method, for the attached event.
     */
    public final void dispatchOnFragmentAttached(boolean recursive) {
        FragmentManagerImpl fragmentManagerImpl = (FragmentManagerImpl) this.mBindArgs;
        Context context = fragmentManagerImpl.mHost.mContext;
        Fragment parent = fragmentManagerImpl.mParent;
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchOnFragmentAttached(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.mQuery).iterator();
        if (it.hasNext()) {
            _BOUNDARY$$ExternalSyntheticOutline0.m(it.next());
            throw null;
        }
    }

    /**
     * Parent-first forwarding for the event sent before a fragment is created.
     */
    public final void dispatchOnFragmentPreCreated(boolean recursive) {
        FragmentManagerImpl fragmentManagerImpl = (FragmentManagerImpl) this.mBindArgs;
        Fragment parent = fragmentManagerImpl.mParent;
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchOnFragmentPreCreated(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.mQuery).iterator();
        if (it.hasNext()) {
            _BOUNDARY$$ExternalSyntheticOutline0.m(it.next());
            throw null;
        }
    }

    /**
     * Parent-first forwarding for the created event; like the others, it reads the parent from
     * mBindArgs at call time, so the current parent is used.
     */
    public final void dispatchOnFragmentCreated(boolean recursive) {
        FragmentManagerImpl fragmentManagerImpl = (FragmentManagerImpl) this.mBindArgs;
        Fragment parent = fragmentManagerImpl.mParent;
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchOnFragmentCreated(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.mQuery).iterator();
        if (it.hasNext()) {
            _BOUNDARY$$ExternalSyntheticOutline0.m(it.next());
            throw null;
        }
    }

    /**
     * Parent-first forwarding for the activity-created event.
     */
    public final void dispatchOnFragmentActivityCreated(boolean recursive) {
        FragmentManagerImpl fragmentManagerImpl = (FragmentManagerImpl) this.mBindArgs;
        Fragment parent = fragmentManagerImpl.mParent;
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchOnFragmentActivityCreated(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.mQuery).iterator();
        if (it.hasNext()) {
            _BOUNDARY$$ExternalSyntheticOutline0.m(it.next());
            throw null;
        }
    }

    /**
     * Parent-first forwarding for the view-created event.
     */
    public final void dispatchOnFragmentViewCreated(boolean recursive) {
        FragmentManagerImpl fragmentManagerImpl = (FragmentManagerImpl) this.mBindArgs;
        Fragment parent = fragmentManagerImpl.mParent;
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchOnFragmentViewCreated(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.mQuery).iterator();
        if (it.hasNext()) {
            _BOUNDARY$$ExternalSyntheticOutline0.m(it.next());
            throw null;
        }
    }

    /**
     * Parent-first forwarding for the started event.
     */
    public final void dispatchOnFragmentStarted(boolean recursive) {
        FragmentManagerImpl fragmentManagerImpl = (FragmentManagerImpl) this.mBindArgs;
        Fragment parent = fragmentManagerImpl.mParent;
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchOnFragmentStarted(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.mQuery).iterator();
        if (it.hasNext()) {
            _BOUNDARY$$ExternalSyntheticOutline0.m(it.next());
            throw null;
        }
    }

    /**
     * Parent-first forwarding for the resumed event.
     */
    public final void dispatchOnFragmentResumed(boolean recursive) {
        FragmentManagerImpl fragmentManagerImpl = (FragmentManagerImpl) this.mBindArgs;
        Fragment parent = fragmentManagerImpl.mParent;
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchOnFragmentResumed(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.mQuery).iterator();
        if (it.hasNext()) {
            _BOUNDARY$$ExternalSyntheticOutline0.m(it.next());
            throw null;
        }
    }

    /**
     * Parent-first forwarding for the paused event.
     */
    public final void dispatchOnFragmentPaused(boolean recursive) {
        FragmentManagerImpl fragmentManagerImpl = (FragmentManagerImpl) this.mBindArgs;
        Fragment parent = fragmentManagerImpl.mParent;
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchOnFragmentPaused(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.mQuery).iterator();
        if (it.hasNext()) {
            _BOUNDARY$$ExternalSyntheticOutline0.m(it.next());
            throw null;
        }
    }

    /**
     * Parent-first forwarding for the stopped event.
     */
    public final void dispatchOnFragmentStopped(boolean recursive) {
        FragmentManagerImpl fragmentManagerImpl = (FragmentManagerImpl) this.mBindArgs;
        Fragment parent = fragmentManagerImpl.mParent;
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchOnFragmentStopped(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.mQuery).iterator();
        if (it.hasNext()) {
            _BOUNDARY$$ExternalSyntheticOutline0.m(it.next());
            throw null;
        }
    }

    /**
     * Parent-first forwarding for the save-instance-state event.
     */
    public final void dispatchOnFragmentSaveInstanceState(boolean recursive) {
        FragmentManagerImpl fragmentManagerImpl = (FragmentManagerImpl) this.mBindArgs;
        Fragment parent = fragmentManagerImpl.mParent;
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchOnFragmentSaveInstanceState(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.mQuery).iterator();
        if (it.hasNext()) {
            _BOUNDARY$$ExternalSyntheticOutline0.m(it.next());
            throw null;
        }
    }

    /**
     * Parent-first forwarding for the view-destroyed event.
     */
    public final void dispatchOnFragmentViewDestroyed(boolean recursive) {
        FragmentManagerImpl fragmentManagerImpl = (FragmentManagerImpl) this.mBindArgs;
        Fragment parent = fragmentManagerImpl.mParent;
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchOnFragmentViewDestroyed(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.mQuery).iterator();
        if (it.hasNext()) {
            _BOUNDARY$$ExternalSyntheticOutline0.m(it.next());
            throw null;
        }
    }

    /**
     * Parent-first forwarding for the destroyed event.
     */
    public final void dispatchOnFragmentDestroyed(boolean recursive) {
        FragmentManagerImpl fragmentManagerImpl = (FragmentManagerImpl) this.mBindArgs;
        Fragment parent = fragmentManagerImpl.mParent;
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchOnFragmentDestroyed(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.mQuery).iterator();
        if (it.hasNext()) {
            _BOUNDARY$$ExternalSyntheticOutline0.m(it.next());
            throw null;
        }
    }

    /**
     * Parent-first forwarding for the detached event.
     */
    public final void dispatchOnFragmentDetached(boolean recursive) {
        FragmentManagerImpl fragmentManagerImpl = (FragmentManagerImpl) this.mBindArgs;
        Fragment parent = fragmentManagerImpl.mParent;
        if (parent != null) {
            parent.getParentFragmentManager().mLifecycleCallbacksDispatcher.dispatchOnFragmentDetached(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.mQuery).iterator();
        if (it.hasNext()) {
            _BOUNDARY$$ExternalSyntheticOutline0.m(it.next());
            throw null;
        }
    }

    /**
     * Appends one entry to the list in mQuery as value, then =, then key; for example, add(42,
     * count) stores count=42. Entries keep insertion order and duplicates are kept, so toString
     * shows one entry per call.
     */
    public final void add(Object key, String value) {
        List list = (List) this.mQuery;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(value);
        stringBuilder.append("=");
        stringBuilder.append(key);
        list.add(stringBuilder.toString());
    }

    /**
     * Takes a cross-process lock on generatefid.lock in the app's files directory, creating the
     * file if needed; FileChannel.lock blocks until no other process holds it. On success the
     * channel goes to mQuery and the lock to mBindArgs under id 25, and the caller must later call
     * releaseAndClose. Any failure returns null, so callers must handle running without the lock.
     */
    public static SimpleSQLiteQuery acquire(Context context) {
        FileChannel fileChannel = null;
        FileLock fileLock = null;
        try {
            fileChannel = new RandomAccessFile(new File(context.getFilesDir(), "generatefid.lock"), "rw").getChannel();
            fileLock = fileChannel.lock();
            return new SimpleSQLiteQuery(fileChannel, 25, fileLock);
        } catch (IOException | Error | OverlappingFileLockException e) {
            Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", e);
            // Cleanup releases whatever was obtained, lock before channel, and swallows its own
            // IOExceptions so the error already logged is the only one reported.
            if (fileLock != null) {
                try {
                    fileLock.release();
                } catch (IOException e2) {
                }
            }
            if (fileChannel != null) {
                try {
                    fileChannel.close();
                } catch (IOException e2) {
                }
            }
            return null;
        }
    }

    /**
     * Releases the lock before closing the channel it came from. IOExceptions are logged and not
     * rethrown.
     */
    public final void releaseAndClose() {
        try {
            ((FileLock) this.mBindArgs).release();
            ((FileChannel) this.mQuery).close();
        } catch (IOException e) {
            Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e);
        }
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        BottomSheetBehavior$3 insetsCallback = (BottomSheetBehavior$3) this.mQuery;
        ViewUtils$RelativePadding initialPadding = (ViewUtils$RelativePadding) this.mBindArgs;
        int start = initialPadding.start;
        int end = initialPadding.end;
        int bottom = initialPadding.bottom;
        insetsCallback.getClass();
        WindowInsetsCompat$Impl impl = windowInsets.mImpl;
        Insets insets = impl.getInsets(7);
        Insets gestureInsets = impl.getInsets(32);
        BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) insetsCallback.this$0;
        // The top inset is stored on the behavior whether or not any top margin is applied below.
        bottomSheetBehavior.insetTop = insets.top;
        boolean isRtl = _BOUNDARY.isLayoutRtl(view);
        int paddingBottom = view.getPaddingBottom();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        // Example: an initial bottom of 8 and a system bottom inset of 48 give a bottom padding of
        // 56. Without this flag, the view's current bottom padding is kept.
        if (bottomSheetBehavior.paddingBottomSystemWindowInsets) {
            bottomSheetBehavior.insetBottom = windowInsets.getSystemWindowInsetBottom();
            paddingBottom = bottomSheetBehavior.insetBottom + bottom;
        }
        // Start and end swap sides in right-to-left layouts. In LTR, start 16 with a left inset of
        // 24 gives left padding 40, while in RTL the left inset is added to end instead.
        if (bottomSheetBehavior.paddingLeftSystemWindowInsets) {
            paddingLeft = (isRtl ? end : start) + insets.left;
        }
        if (bottomSheetBehavior.paddingRightSystemWindowInsets) {
            paddingRight = (isRtl ? start : end) + insets.right;
        }
        boolean marginsChanged = false;
        // The view's layout params must be MarginLayoutParams; any other type throws
        // ClassCastException here.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (bottomSheetBehavior.marginLeftSystemWindowInsets) {
            if (marginLayoutParams.leftMargin != insets.left) {
                marginLayoutParams.leftMargin = insets.left;
                marginsChanged = true;
            }
        }
        if (bottomSheetBehavior.marginRightSystemWindowInsets) {
            if (marginLayoutParams.rightMargin != insets.right) {
                marginLayoutParams.rightMargin = insets.right;
                marginsChanged = true;
            }
        }
        // setLayoutParams runs at most once per call. The top-margin branch also commits any left
        // or right change already made on the same params object.
        if (bottomSheetBehavior.marginTopSystemWindowInsets && marginLayoutParams.topMargin != insets.top) {
            marginLayoutParams.topMargin = insets.top;
            view.setLayoutParams(marginLayoutParams);
        } else if (marginsChanged) {
            view.setLayoutParams(marginLayoutParams);
        }
        // Top padding stays as the view has it; only left, right and bottom are set.
        view.setPadding(paddingLeft, view.getPaddingTop(), paddingRight, paddingBottom);
        boolean shouldHandleGestureInsets = insetsCallback.val$shouldHandleGestureInsets;
        if (shouldHandleGestureInsets) {
            bottomSheetBehavior.gestureInsetBottom = gestureInsets.bottom;
        }
        // Peek height is recomputed only when the bottom inset or the gesture inset may have been
        // updated above.
        if (bottomSheetBehavior.paddingBottomSystemWindowInsets || shouldHandleGestureInsets) {
            bottomSheetBehavior.updatePeekHeight();
        }
        return windowInsets;
    }

    @Override
    public final void onCancel() {
        switch (this.$r8$classId) {
            case 6:
                ((Animator) this.mQuery).end();
                return;
            default:
                ((Transition) this.mQuery).cancel();
                return;
        }
    }

    /**
     * Failure path for an asynchronous trigger registration on the zzio in mBindArgs. After zzt(),
     * its zzh flag is cleared and zzao() is called, and only then is the throwable logged.
     */
    public final void onFailure(Throwable throwable) {
        ((zzio) this.mBindArgs).zzt();
        zzio owner = (zzio) this.mBindArgs;
        owner.zzh = false;
        owner.zzao();
        ((zzio) this.mBindArgs).zzj().zzd.zza(throwable, "registerTriggerAsync failed with throwable");
    }

    @Override
    public final void zza(String str, int i, Throwable throwable, byte[] bytes, Map map) {
        ((zzmp) this.mBindArgs).zza(true, i, throwable, bytes);
    }

    /**
     * Static and synchronized on the class, so two calls cannot interleave. The observer is
     * unregistered only when both the context and the observer are present, but the static field
     * is cleared in every case, so a later call finds nothing to do.
     */
    public static synchronized void zza$1() {
        SimpleSQLiteQuery instance = SimpleSQLiteQuery.zza;
        if (instance != null) {
            Context context = (Context) instance.mQuery;
            if (context != null && ((ContentObserver) instance.mBindArgs) != null) {
                context.getContentResolver().unregisterContentObserver((ContentObserver) SimpleSQLiteQuery.zza.mBindArgs);
            }
        }
        SimpleSQLiteQuery.zza = null;
    }

    /**
     * Evaluates one statement against state. Anything that is not a zzat is returned as is. A zzat
     * is routed by its command name to the handler registered in mQuery, or to the fallback in
     * mBindArgs when the name is unknown. The handler's own $r8$classId picks the family below,
     * and most branches check the argument count with zzg.zza or zzg.zzb before evaluating
     * arguments through state.zza.
     */
    public final zzaq zza(MetadataRepo state, zzaq r) {
        zzg.zza(state);
        if (r instanceof zzat) {
            zzat callStatement = (zzat) r;
            ArrayList params = callStatement.zzb;
            String commandName = callStatement.zza;
            zzaw handler = (zzaw) (((Map) this.mQuery).containsKey(commandName) ? (zzay) ((Map) this.mQuery).get(commandName) : (zzaw) this.mBindArgs);
            int matchingScore = handler.$r8$classId;
            switch (matchingScore) {
                case 0: {
                    // Bitwise operators
                    switch (zzg.zza(commandName)) {
                        case BITWISE_AND: {
                            zzg.zza(zzbv.BITWISE_AND, 2, params);
                            // Operands become ints through zzg.zzb before the bit operation, and
                            // the int result is widened to a double. For example, if they convert
                            // to 6 and 3, AND gives 2.0.
                            int left = zzg.zzb(state.zza((zzaq) params.get(0)).zze().doubleValue());
                            Double value = (double) (zzg.zzb(state.zza((zzaq) params.get(1)).zze().doubleValue()) & left);
                            return new zzai(value);
                        }
                        case BITWISE_LEFT_SHIFT: {
                            zzg.zza(zzbv.BITWISE_LEFT_SHIFT, 2, params);
                            // Only the low five bits of the shift count are used, as with Java int
                            // shifts; a count of 33 shifts by 33 & 31 = 1.
                            Double value = (double) (zzg.zzb(state.zza((zzaq) params.get(0)).zze().doubleValue())
                                    << (int) (zzg.zzb(state.zza((zzaq) params.get(1)).zze().doubleValue()) & 0x1fL));
                            return new zzai(value);
                        }
                        case BITWISE_NOT: {
                            zzg.zza(zzbv.BITWISE_NOT, 1, params);
                            Double value = (double) ~zzg.zzb(state.zza((zzaq) params.get(0)).zze().doubleValue());
                            return new zzai(value);
                        }
                        case BITWISE_OR: {
                            zzg.zza(zzbv.BITWISE_OR, 2, params);
                            int left = zzg.zzb(state.zza((zzaq) params.get(0)).zze().doubleValue());
                            Double value = (double) (zzg.zzb(state.zza((zzaq) params.get(1)).zze().doubleValue()) | left);
                            return new zzai(value);
                        }
                        case BITWISE_RIGHT_SHIFT: {
                            zzg.zza(zzbv.BITWISE_RIGHT_SHIFT, 2, params);
                            // The signed shift keeps the sign bit; for example, -8 shifted by 1
                            // gives -4.0.
                            Double value = (double) (zzg.zzb(state.zza((zzaq) params.get(0)).zze().doubleValue())
                                    >> (int) (zzg.zzb(state.zza((zzaq) params.get(1)).zze().doubleValue()) & 0x1fL));
                            return new zzai(value);
                        }
                        case BITWISE_UNSIGNED_RIGHT_SHIFT: {
                            zzg.zza(zzbv.BITWISE_UNSIGNED_RIGHT_SHIFT, 2, params);
                            // The left operand is widened to its unsigned 32-bit value as a long,
                            // so the result is never negative. For example, -8 becomes 4294967288,
                            // and shifting by 1 gives 2147483644.0.
                            Double value = (double) ((zzg.zzb(state.zza((zzaq) params.get(0)).zze().doubleValue()) & 0xffffffffL)
                                    >>> (int) (zzg.zzb(state.zza((zzaq) params.get(1)).zze().doubleValue()) & 0x1fL));
                            return new zzai(value);
                        }
                        case BITWISE_XOR: {
                            zzg.zza(zzbv.BITWISE_XOR, 2, params);
                            int left = zzg.zzb(state.zza((zzaq) params.get(0)).zze().doubleValue());
                            Double value = (double) (zzg.zzb(state.zza((zzaq) params.get(1)).zze().doubleValue()) ^ left);
                            return new zzai(value);
                        }
                        default:
                            handler.zza(commandName);
                            throw null;
                    }
                }
                case 1: {
                    // Comparisons
                    zzg.zza(zzg.zza(commandName).name(), 2, params);
                    zzaq left = state.zza((zzaq) params.get(0));
                    zzaq right = state.zza((zzaq) params.get(1));
                    boolean outcome;
                    switch (zzg.zza(commandName)) {
                        case EQUALS:
                            outcome = zzaw.zza(left, right);
                            break;
                        // Greater-than reuses the less-than helpers with the operands swapped: a >
                        // b is computed as zzb(b, a), and a >= b as zzc(b, a).
                        case GREATER_THAN:
                            outcome = zzaw.zzb(right, left);
                            break;
                        case GREATER_THAN_EQUALS:
                            outcome = zzaw.zzc(right, left);
                            break;
                        // Identity comparisons go through zzg.zza instead of the zzaw equality
                        // used by EQUALS and NOT_EQUALS.
                        case IDENTITY_EQUALS:
                            outcome = zzg.zza(left, right);
                            break;
                        case IDENTITY_NOT_EQUALS:
                            outcome = !zzg.zza(left, right);
                            break;
                        case LESS_THAN:
                            outcome = zzaw.zzb(left, right);
                            break;
                        case LESS_THAN_EQUALS:
                            outcome = zzaw.zzc(left, right);
                            break;
                        case NOT_EQUALS:
                            outcome = !zzaw.zza(left, right);
                            break;
                        default:
                            handler.zza(commandName);
                            throw null;
                    }
                    // The result is one of two shared constants, zzaq.zzh for true and zzaq.zzi
                    // for false, never a new object.
                    if (outcome) {
                        return zzaq.zzh;
                    }
                    return zzaq.zzi;
                }
                case 2: {
                    // Control flow
                    switch (zzg.zza(commandName)) {
                        case APPLY: {
                            // Takes three evaluated arguments: the receiver, the method name as a
                            // string, and a zzaf argument list, which is rejected if it is not a
                            // list. The call goes to the receiver's zza with the list's zzi()
                            // contents.
                            zzg.zza(zzbv.APPLY, 3, params);
                            zzaq target = state.zza((zzaq) params.get(0));
                            String functionName = state.zza((zzaq) params.get(1)).zzf();
                            zzaq arguments = state.zza((zzaq) params.get(2));
                            if (!(arguments instanceof zzaf)) {
                                throw new IllegalArgumentException(String.format("Function arguments for Apply are not a list found %s", arguments.getClass().getCanonicalName()));
                            }
                            if (functionName.isEmpty()) {
                                throw new IllegalArgumentException("Function name for apply is undefined");
                            }
                            return target.zza(functionName, state, ((zzaf) arguments).zzi());
                        }
                        case BLOCK:
                            // Runs the raw parameter list as one zzaf in the state returned by
                            // state.zza_2(), rather than in state itself.
                            return state.zza_2().zza(new zzaf(params));
                        case BREAK:
                            // BREAK takes no arguments and returns the shared zzaq.zzf; CONTINUE
                            // below returns zzaq.zze.
                            zzg.zza(zzbv.BREAK, 0, params);
                            return zzaq.zzf;
                        case CASE:
                        case DEFAULT:
                            // CASE and DEFAULT run their first argument only when it evaluates to
                            // a zzaf. Otherwise, including when there are no arguments, they end
                            // at the shared zzaq.zzc result.
                            if (!params.isEmpty()) {
                                zzaq first = state.zza((zzaq) params.get(0));
                                if (first instanceof zzaf) {
                                    return state.zza((zzaf) first);
                                }
                            }
                            break;
                        case CONTINUE:
                            zzg.zza(zzbv.BREAK, 0, params);
                            return zzaq.zze;
                        case DEFINE_FUNCTION: {
                            zzg.zzb(zzbv.DEFINE_FUNCTION, 2, params);
                            // Builds the function from state and params through zzaw.zza, binds it
                            // under its own name (an unnamed function under the empty string) and
                            // returns it. FN below builds a function the same way without binding
                            // it.
                            zzar function = zzaw.zza(state, params);
                            String name = function.zza;
                            state.zzc(name == null ? "" : name, function);
                            return function;
                        }
                        case FN:
                            return zzaw.zza(state, params);
                        case IF: {
                            zzg.zzb(zzbv.IF, 2, params);
                            // All three parts are evaluated before the branch is chosen, and then
                            // only the chosen block runs as a zzaf. Only a zzaj control value from
                            // that block is passed up; any other result collapses to zzaq.zzc, as
                            // does a false condition with no else part.
                            zzaq condition = state.zza((zzaq) params.get(0));
                            zzaq thenBlock = state.zza((zzaq) params.get(1));
                            zzaq elseBlock = null;
                            if (params.size() > 2) {
                                elseBlock = state.zza((zzaq) params.get(2));
                            }
                            zzaq outcome;
                            if (condition.zzd()) {
                                outcome = state.zza((zzaf) thenBlock);
                            } else if (elseBlock != null) {
                                outcome = state.zza((zzaf) elseBlock);
                            } else {
                                outcome = zzaq.zzc;
                            }
                            if (outcome instanceof zzaj) {
                                return outcome;
                            }
                            return zzaq.zzc;
                        }
                        case QUOTE:
                            // QUOTE returns its parameters unevaluated, wrapped as a zzaf list.
                            return new zzaf(params);
                        case RETURN: {
                            // A bare RETURN yields the shared zzaq.zzg_2. With one argument,
                            // RETURN wraps the evaluated value in a zzaj tagged return, which the
                            // loops and SWITCH here hand back to their caller.
                            if (params.isEmpty()) {
                                return zzaq.zzg_2;
                            }
                            zzg.zza(zzbv.RETURN, 1, params);
                            return new zzaj("return", state.zza((zzaq) params.get(0)));
                        }
                        case SWITCH: {
                            zzg.zza(zzbv.SWITCH, 3, params);
                            zzaq subject = state.zza((zzaq) params.get(0));
                            zzaq cases = state.zza((zzaq) params.get(1));
                            zzaq bodies = state.zza((zzaq) params.get(2));
                            if (!(cases instanceof zzaf)) {
                                throw new IllegalArgumentException("Malformed SWITCH statement, cases are not a list");
                            }
                            if (!(bodies instanceof zzaf)) {
                                throw new IllegalArgumentException("Malformed SWITCH statement, case statements are not a list");
                            }
                            zzaf caseList = (zzaf) cases;
                            zzaf bodyList = (zzaf) bodies;
                            // Once a case matches, the following bodies fall through until a control value.
                            boolean matched = false;
                            // Example with cases [1, 2] and subject 1: body 0 runs, and if it
                            // yields no control value, body 1 also runs because matched stays
                            // true. A break control ends the switch with zzaq.zzc, and any other
                            // control value, such as return, goes to the caller.
                            for (int index = 0; index < caseList.zzb(); index++) {
                                if (matched || subject.equals(state.zza(caseList.zza(index)))) {
                                    zzaq outcome = state.zza(bodyList.zza(index));
                                    if (outcome instanceof zzaj) {
                                        if (!((zzaj) outcome).zzb.equals("break")) {
                                            return outcome;
                                        }
                                        return zzaq.zzc;
                                    }
                                    matched = true;
                                }
                            }
                            // An extra body beyond the cases is the default branch.
                            if (caseList.zzb() + 1 == bodyList.zzb()) {
                                zzaq outcome = state.zza(bodyList.zza(caseList.zzb()));
                                if (outcome instanceof zzaj) {
                                    String kind = ((zzaj) outcome).zzb;
                                    if (kind.equals("return") || kind.equals("continue")) {
                                        return outcome;
                                    }
                                }
                            }
                            break;
                        }
                        case TERNARY:
                            zzg.zza(zzbv.TERNARY, 3, params);
                            // Only the chosen branch is evaluated, so the other branch's side
                            // effects never happen.
                            return state.zza((zzaq) (state.zza((zzaq) params.get(0)).zzd().booleanValue() ? params.get(1) : params.get(2)));
                        default:
                            handler.zza(commandName);
                            throw null;
                    }
                    return zzaq.zzc;
                }
                case 3: {
                    // Logical operators
                    switch (zzg.zza(commandName)) {
                        // AND returns the left operand itself when its zzd() is false, without
                        // evaluating the right. Otherwise it falls through to evaluate and return
                        // the right operand, so the result is an operand value, not a converted
                        // boolean.
                        case AND: {
                            zzg.zza(zzbv.AND, 2, params);
                            zzaq left = state.zza((zzaq) params.get(0));
                            if (!left.zzd()) {
                                return left;
                            }
                            break;
                        }
                        case NOT: {
                            zzg.zza(zzbv.NOT, 1, params);
                            // NOT is the only logical form that builds a new zzag, from the
                            // negated zzd() of its operand.
                            Boolean negated = !state.zza((zzaq) params.get(0)).zzd();
                            return new zzag(negated);
                        }
                        case OR: {
                            zzg.zza(zzbv.OR, 2, params);
                            zzaq left = state.zza((zzaq) params.get(0));
                            // OR mirrors AND: a left operand whose zzd() is true is returned
                            // unchanged, and otherwise the right operand is evaluated and
                            // returned.
                            if (left.zzd()) {
                                return left;
                            }
                            break;
                        }
                        default:
                            handler.zza(commandName);
                            throw null;
                    }
                    return state.zza((zzaq) params.get(1));
                }
                case 4: {
                    // Loops
                    zzbk inScope;
                    zzaq inTarget;
                    zzaq inBody;
                    switch (zzg.zza(commandName)) {
                        case FOR_IN: {
                            zzg.zza(zzbv.FOR_IN, 3, params);
                            // The loop variable must be a literal zzas in the raw parameters. It
                            // is checked before evaluation, unlike the target and the body.
                            if (!(params.get(0) instanceof zzas)) {
                                throw new IllegalArgumentException("Variable name in FOR_IN must be a string");
                            }
                            String name = ((zzaq) params.get(0)).zzf();
                            inTarget = state.zza((zzaq) params.get(1));
                            inBody = state.zza((zzaq) params.get(2));
                            // The three FOR_IN forms differ only in the mode number passed to zzbk
                            // (2, 0 or 1). After the switch, zzaw.zza receives the scope, the
                            // target's zzh() result and the body.
                            inScope = new zzbk(state, name, 2);
                            break;
                        }
                        case FOR_IN_CONST: {
                            zzg.zza(zzbv.FOR_IN_CONST, 3, params);
                            if (!(params.get(0) instanceof zzas)) {
                                throw new IllegalArgumentException("Variable name in FOR_IN_CONST must be a string");
                            }
                            String name = ((zzaq) params.get(0)).zzf();
                            inTarget = state.zza((zzaq) params.get(1));
                            inBody = state.zza((zzaq) params.get(2));
                            inScope = new zzbk(state, name, 0);
                            break;
                        }
                        case FOR_IN_LET: {
                            zzg.zza(zzbv.FOR_IN_LET, 3, params);
                            if (!(params.get(0) instanceof zzas)) {
                                throw new IllegalArgumentException("Variable name in FOR_IN_LET must be a string");
                            }
                            String name = ((zzaq) params.get(0)).zzf();
                            inTarget = state.zza((zzaq) params.get(1));
                            inBody = state.zza((zzaq) params.get(2));
                            inScope = new zzbk(state, name, 1);
                            break;
                        }
                        case FOR_LET: {
                            zzg.zza(zzbv.FOR_LET, 4, params);
                            // FOR_LET takes four parameters: an evaluated list of variable names,
                            // then the raw condition and update expressions, which are evaluated
                            // again on every pass, and the body, which is evaluated once into a
                            // zzaf.
                            zzaq initializer = state.zza((zzaq) params.get(0));
                            if (!(initializer instanceof zzaf)) {
                                throw new IllegalArgumentException("Initializer variables in FOR_LET must be an ArrayList");
                            }
                            zzaf variables = (zzaf) initializer;
                            zzaq condition = (zzaq) params.get(1);
                            zzaq update = (zzaq) params.get(2);
                            zzaq body = state.zza((zzaq) params.get(3));
                            MetadataRepo loopState = state.zza_2();
                            // loopState is seeded with the current value of each named variable,
                            // read from state.
                            for (int index = 0; index < variables.zzb(); index++) {
                                String name = variables.zza(index).zzf();
                                loopState.zzc(name, state.zza(name));
                            }
                            // The condition and the body run in state. A break control ends the
                            // loop and a return control is handed back, while any other result,
                            // including continue, moves on to the update.
                            while (state.zza(condition).zzd()) {
                                zzaq outcome = state.zza((zzaf) body);
                                if (outcome instanceof zzaj) {
                                    zzaj control = (zzaj) outcome;
                                    if ("break".equals(control.zzb)) {
                                        break;
                                    }
                                    if ("return".equals(control.zzb)) {
                                        return control;
                                    }
                                }
                                // Each iteration gets a fresh scope seeded from the previous one.
                                MetadataRepo nextState = state.zza_2();
                                for (int index = 0; index < variables.zzb(); index++) {
                                    String name = variables.zza(index).zzf();
                                    nextState.zzc(name, loopState.zza(name));
                                }
                                // The update runs in the fresh nextState, which then replaces
                                // loopState, so the next copy starts from the updated values.
                                nextState.zza(update);
                                loopState = nextState;
                            }
                            return zzaq.zzc;
                        }
                        case FOR_OF: {
                            zzg.zza(zzbv.FOR_OF, 3, params);
                            if (!(params.get(0) instanceof zzas)) {
                                throw new IllegalArgumentException("Variable name in FOR_OF must be a string");
                            }
                            String name = ((zzaq) params.get(0)).zzf();
                            zzaq target = state.zza((zzaq) params.get(1));
                            zzaq body = state.zza((zzaq) params.get(2));
                            zzbk scope = new zzbk(state, name, 2);
                            // The FOR_OF forms pass scope, target and body straight to zzaw.zzb
                            // and return its result, using the same 2, 0 and 1 modes as FOR_IN.
                            return zzaw.zzb(scope, target, body);
                        }
                        case FOR_OF_CONST: {
                            zzg.zza(zzbv.FOR_OF_CONST, 3, params);
                            if (!(params.get(0) instanceof zzas)) {
                                throw new IllegalArgumentException("Variable name in FOR_OF_CONST must be a string");
                            }
                            String name = ((zzaq) params.get(0)).zzf();
                            zzaq target = state.zza((zzaq) params.get(1));
                            zzaq body = state.zza((zzaq) params.get(2));
                            zzbk scope = new zzbk(state, name, 0);
                            return zzaw.zzb(scope, target, body);
                        }
                        case FOR_OF_LET: {
                            zzg.zza(zzbv.FOR_OF_LET, 3, params);
                            if (!(params.get(0) instanceof zzas)) {
                                throw new IllegalArgumentException("Variable name in FOR_OF_LET must be a string");
                            }
                            String name = ((zzaq) params.get(0)).zzf();
                            zzaq target = state.zza((zzaq) params.get(1));
                            zzaq body = state.zza((zzaq) params.get(2));
                            zzbk scope = new zzbk(state, name, 1);
                            return zzaw.zzb(scope, target, body);
                        }
                        case WHILE: {
                            // Parameter order is condition, update, initial condition, body. When
                            // the initial condition's zzd() is true, the body runs once before the
                            // regular test, giving do-while behaviour, and no update follows that
                            // first pass.
                            zzg.zza(zzbv.WHILE, 4, params);
                            zzaq condition = (zzaq) params.get(0);
                            zzaq update = (zzaq) params.get(1);
                            zzaq initialCondition = (zzaq) params.get(2);
                            zzaq body = state.zza((zzaq) params.get(3));
                            if (state.zza(initialCondition).zzd()) {
                                zzaq outcome = state.zza((zzaf) body);
                                if (outcome instanceof zzaj) {
                                    zzaj control = (zzaj) outcome;
                                    if ("break".equals(control.zzb)) {
                                        return zzaq.zzc;
                                    }
                                    if ("return".equals(control.zzb)) {
                                        return control;
                                    }
                                }
                            }
                            // Each regular pass tests the condition, runs the body and then the
                            // update. Break leaves with zzaq.zzc and return is handed back.
                            while (state.zza(condition).zzd()) {
                                zzaq outcome = state.zza((zzaf) body);
                                if (outcome instanceof zzaj) {
                                    zzaj control = (zzaj) outcome;
                                    if ("break".equals(control.zzb)) {
                                        break;
                                    }
                                    if ("return".equals(control.zzb)) {
                                        return control;
                                    }
                                }
                                state.zza(update);
                            }
                            return zzaq.zzc;
                        }
                        default:
                            handler.zza(commandName);
                            throw null;
                    }
                    return zzaw.zza(inScope, inTarget.zzh(), inBody);
                }
                case 5: {
                    // Arithmetic
                    switch (zzg.zza(commandName)) {
                        case ADD: {
                            zzg.zza(zzbv.ADD, 2, params);
                            zzaq left = state.zza((zzaq) params.get(0));
                            zzaq right = state.zza((zzaq) params.get(1));
                            // If either side is a zzak or a zzas, both are joined as their zzf()
                            // strings; only when neither is does ADD sum their zze() numbers. For
                            // example, 2 and 3 give 5.0, while a string on either side gives
                            // concatenation.
                            if (!(left instanceof zzak) && !(left instanceof zzas) && !(right instanceof zzak) && !(right instanceof zzas)) {
                                double leftValue = left.zze();
                                Double sum = right.zze() + leftValue;
                                return new zzai(sum);
                            }
                            return new zzas(left.zzf() + right.zzf());
                        }
                        case DIVIDE: {
                            zzg.zza(zzbv.DIVIDE, 2, params);
                            // Arithmetic is done on doubles, so dividing by zero yields Infinity
                            // or NaN instead of throwing. MODULUS keeps the sign of the left
                            // operand; for example, -7 % 3 gives -1.0.
                            Double value = state.zza((zzaq) params.get(0)).zze() / state.zza((zzaq) params.get(1)).zze();
                            return new zzai(value);
                        }
                        case MODULUS: {
                            zzg.zza(zzbv.MODULUS, 2, params);
                            Double value = state.zza((zzaq) params.get(0)).zze() % state.zza((zzaq) params.get(1)).zze();
                            return new zzai(value);
                        }
                        case MULTIPLY: {
                            zzg.zza(zzbv.MULTIPLY, 2, params);
                            Double value = state.zza((zzaq) params.get(0)).zze() * state.zza((zzaq) params.get(1)).zze();
                            return new zzai(value);
                        }
                        case NEGATE: {
                            zzg.zza(zzbv.NEGATE, 1, params);
                            Double value = state.zza((zzaq) params.get(0)).zze() * -1.0;
                            return new zzai(value);
                        }
                        case POST_DECREMENT:
                        case POST_INCREMENT: {
                            // The post forms take two parameters. The first is evaluated and kept
                            // as the result, then the second is evaluated only for its effect, so
                            // the caller receives the value from before the change; the arity
                            // check is given the command name.
                            zzg.zza(commandName, 2, params);
                            zzaq result = state.zza((zzaq) params.get(0));
                            state.zza((zzaq) params.get(1));
                            return result;
                        }
                        case PRE_DECREMENT:
                        case PRE_INCREMENT:
                            // The pre forms take one parameter and return its evaluated value.
                            zzg.zza(commandName, 1, params);
                            return state.zza((zzaq) params.get(0));
                        case SUBTRACT: {
                            zzg.zza(zzbv.SUBTRACT, 2, params);
                            zzaq left = state.zza((zzaq) params.get(0));
                            // Subtraction is computed as the left value plus the negated right
                            // value, so 5 - 3 becomes 5 + (-3) = 2.0.
                            Double negated = state.zza((zzaq) params.get(1)).zze() * -1.0;
                            Double operand = negated == null ? Double.valueOf(Double.NaN) : negated;
                            double leftValue = left.zze();
                            Double difference = operand + leftValue;
                            return new zzai(difference);
                        }
                        default:
                            handler.zza(commandName);
                            throw null;
                    }
                }
                case 6: {
                    // Calls to functions defined in the current scope
                    if (commandName == null || commandName.isEmpty() || !state.zzb(commandName)) {
                        throw new IllegalArgumentException(String.format("Command not found: %s", commandName));
                    }
                    zzaq function = state.zza(commandName);
                    if (!(function instanceof zzal)) {
                        throw new IllegalArgumentException(String.format("Function %s is not defined", commandName));
                    }
                    return ((zzal) function).zza(state, params);
                }
                default: {
                    // Variables, objects and arrays
                    switch (zzg.zza(commandName)) {
                        case ASSIGN: {
                            // ASSIGN only updates an existing binding: the name must evaluate to a
                            // zzas that state already knows, so assigning x before any VAR or
                            // CONST for x throws. The value is evaluated after these checks and is
                            // also the result.
                            zzg.zza(zzbv.ASSIGN, 2, params);
                            zzaq name = state.zza((zzaq) params.get(0));
                            if (!(name instanceof zzas)) {
                                throw new IllegalArgumentException(String.format("Expected string for assign var. got %s", name.getClass().getCanonicalName()));
                            }
                            if (!state.zzb(name.zzf())) {
                                throw new IllegalArgumentException(String.format("Attempting to assign undefined value %s", name.zzf()));
                            }
                            zzaq value = state.zza((zzaq) params.get(1));
                            state.zzc(name.zzf(), value);
                            return value;
                        }
                        case CONST: {
                            zzg.zzb(zzbv.CONST, 2, params);
                            // CONST takes name and value pairs, so an odd count such as 3 is
                            // rejected. Each pair is defined in state, and the name is recorded as
                            // TRUE in state.mTypeface.
                            if (params.size() % 2 != 0) {
                                throw new IllegalArgumentException(String.format("CONST requires an even number of arguments, found %s", Integer.valueOf(params.size())));
                            }
                            for (int index = 0; index < params.size() - 1; index += 2) {
                                zzaq name = state.zza((zzaq) params.get(index));
                                if (!(name instanceof zzas)) {
                                    throw new IllegalArgumentException(String.format("Expected string for const name. got %s", name.getClass().getCanonicalName()));
                                }
                                String constName = name.zzf();
                                state.zza(constName, state.zza((zzaq) params.get(index + 1)));
                                ((Map) state.mTypeface).put(constName, Boolean.TRUE);
                            }
                            break;
                        }
                        case CREATE_ARRAY: {
                            if (params.isEmpty()) {
                                return new zzaf();
                            }
                            zzaf array = new zzaf();
                            // Elements are evaluated in order and stored at indexes 0, 1, 2 and so
                            // on; a zzaj control value in any element aborts the whole array.
                            int index = 0;
                            for (zzaq element : (ArrayList<zzaq>) params) {
                                zzaq value = state.zza(element);
                                if (value instanceof zzaj) {
                                    throw new IllegalStateException("Failed to evaluate array element");
                                }
                                array.zzb(index, value);
                                index++;
                            }
                            return array;
                        }
                        case CREATE_OBJECT: {
                            if (params.isEmpty()) {
                                return new zzap();
                            }
                            // Arguments alternate key and value. Keys are stored under their zzf()
                            // string form, so two keys with the same string form keep only the
                            // last value.
                            if (params.size() % 2 != 0) {
                                throw new IllegalArgumentException(String.format("CREATE_OBJECT requires an even number of arguments, found %s", Integer.valueOf(params.size())));
                            }
                            zzap object = new zzap();
                            for (int index = 0; index < params.size() - 1; index += 2) {
                                zzaq key = state.zza((zzaq) params.get(index));
                                zzaq value = state.zza((zzaq) params.get(index + 1));
                                if (key instanceof zzaj || value instanceof zzaj) {
                                    throw new IllegalStateException("Failed to evaluate map entry");
                                }
                                object.zza(key.zzf(), value);
                            }
                            return object;
                        }
                        case EXPRESSION_LIST: {
                            // Evaluates every expression in order and returns the last value; a
                            // control value anywhere is rejected rather than propagated.
                            zzg.zzb(zzbv.EXPRESSION_LIST, 1, params);
                            zzaq last = zzaq.zzc;
                            for (int index = 0; index < params.size(); index++) {
                                last = state.zza((zzaq) params.get(index));
                                if (last instanceof zzaj) {
                                    throw new IllegalStateException("ControlValue cannot be in an expression list");
                                }
                            }
                            return last;
                        }
                        case GET: {
                            zzg.zza(zzbv.GET, 1, params);
                            zzaq name = state.zza((zzaq) params.get(0));
                            if (!(name instanceof zzas)) {
                                throw new IllegalArgumentException(String.format("Expected string for get var. got %s", name.getClass().getCanonicalName()));
                            }
                            return state.zza(name.zzf());
                        }
                        case GET_INDEX:
                        case GET_PROPERTY: {
                            // GET_INDEX shares this path, and its arity check is reported under
                            // GET_PROPERTY. Arrays need a property accepted by zzg.zzb and use its
                            // integer value; zzak targets look up the property's string form.
                            // Strings answer length, or a one-character string for an index below
                            // their length, so index 1 of abc gives b; anything else ends at
                            // zzaq.zzc.
                            zzg.zza(zzbv.GET_PROPERTY, 2, params);
                            zzaq target = state.zza((zzaq) params.get(0));
                            zzaq property = state.zza((zzaq) params.get(1));
                            if (target instanceof zzaf && zzg.zzb(property)) {
                                return ((zzaf) target).zza(property.zze().intValue());
                            }
                            if (target instanceof zzak) {
                                return ((zzak) target).zza(property.zzf());
                            }
                            if (target instanceof zzas) {
                                if ("length".equals(property.zzf())) {
                                    Double length = (double) target.zzf().length();
                                    return new zzai(length);
                                }
                                if (zzg.zzb(property) && property.zze() < target.zzf().length()) {
                                    return new zzas(String.valueOf(target.zzf().charAt(property.zze().intValue())));
                                }
                            }
                            break;
                        }
                        case NULL:
                            zzg.zza(zzbv.NULL, 0, params);
                            return zzaq.zzd;
                        case SET_PROPERTY: {
                            zzg.zza(zzbv.SET_PROPERTY, 3, params);
                            zzaq target = state.zza((zzaq) params.get(0));
                            zzaq property = state.zza((zzaq) params.get(1));
                            zzaq value = state.zza((zzaq) params.get(2));
                            // zzaq.zzc and zzaq.zzd targets are rejected. Arrays are written only
                            // when the property is a zzai, and zzak targets use the property's
                            // string form. Any other target is left untouched, but the value is
                            // still returned.
                            if (target == zzaq.zzc || target == zzaq.zzd) {
                                throw new IllegalStateException(String.format("Can't set property %s of %s", property.zzf(), target.zzf()));
                            }
                            if (target instanceof zzaf && property instanceof zzai) {
                                ((zzaf) target).zzb(property.zze().intValue(), value);
                                return value;
                            }
                            if (target instanceof zzak) {
                                ((zzak) target).zza(property.zzf(), value);
                            }
                            return value;
                        }
                        case TYPEOF: {
                            zzg.zza(zzbv.TYPEOF, 1, params);
                            zzaq value = state.zza((zzaq) params.get(0));
                            String typeName;
                            // Maps the class of the evaluated value to a type name. zzat and zzaj
                            // values are rejected, and every other class reports object.
                            if (value instanceof zzax) {
                                typeName = "undefined";
                            } else if (value instanceof zzag) {
                                typeName = "boolean";
                            } else if (value instanceof zzai) {
                                typeName = "number";
                            } else if (value instanceof zzas) {
                                typeName = "string";
                            } else if (value instanceof zzar) {
                                typeName = "function";
                            } else {
                                if (value instanceof zzat || value instanceof zzaj) {
                                    throw new IllegalArgumentException(String.format("Unsupported value type %s in typeof", value));
                                }
                                typeName = "object";
                            }
                            return new zzas(typeName);
                        }
                        case UNDEFINED:
                            // UNDEFINED takes no arguments and yields zzaq.zzc through the shared
                            // return below.
                            zzg.zza(zzbv.UNDEFINED, 0, params);
                            break;
                        case VAR: {
                            zzg.zzb(zzbv.VAR, 1, params);
                            // Each parameter is evaluated to a name, which must be a zzas, and
                            // bound to zzaq.zzc, so one VAR can declare several names.
                            for (zzaq element : (ArrayList<zzaq>) params) {
                                zzaq name = state.zza(element);
                                if (!(name instanceof zzas)) {
                                    throw new IllegalArgumentException(String.format("Expected string for var name. got %s", name.getClass().getCanonicalName()));
                                }
                                state.zza(name.zzf(), zzaq.zzc);
                            }
                            break;
                        }
                        default:
                            handler.zza(commandName);
                            throw null;
                    }
                    return zzaq.zzc;
                }
            }
        }
        return r;
    }

    /**
     * Runs the rules in mQuery in ascending key order, each receiving read wrapped in a single
     * zzn, and then the rules in mBindArgs the same way. Before each rule of the first map,
     * read.intBuff is cloned, and a numeric result converting to 2 or a non-numeric result puts
     * that clone back. Example: rules keyed 10, 2 and 5 run as 2, 5, 10, and if rule 5 returns 2
     * its edits are undone. Results from the second map are computed and not acted on, with no
     * rollback.
     */
    public final void zza(MetadataRepo str, RawIO read) {
        zzn wrapper = new zzn(read);
        for (Integer son : (Set<Integer>) ((TreeMap) this.mQuery).keySet()) {
            zzad save = (zzad) ((zzad) read.intBuff).clone();
            zzaq result = ((zzar) ((TreeMap) this.mQuery).get(son)).zza(str, Collections.singletonList(wrapper));
            int outcome;
            if (result instanceof zzai) {
                outcome = zzg.zzb(result.zze().doubleValue());
            } else {
                outcome = -1;
            }
            // Restore the buffer unless the rule reported another outcome.
            if (outcome == 2 || outcome == -1) {
                read.intBuff = save;
            }
        }
        for (Integer son2 : (Set<Integer>) ((TreeMap) this.mBindArgs).keySet()) {
            zzaq result = ((zzar) ((TreeMap) this.mBindArgs).get(son2)).zza(str, Collections.singletonList(wrapper));
            if (result instanceof zzai) {
                zzg.zzb(result.zze().doubleValue());
            }
        }
    }

    /**
     * Registers the handler under the string form of every command in its zza list. A command
     * already present is overwritten, so the last registration wins.
     */
    public final void zza(zzaw functions) {
        for (zzbv command : (ArrayList<zzbv>) functions.zza) {
            ((Map) this.mQuery).put(command.toString(), functions);
        }
    }

    /**
     * Looks up the key in mQuery through the loader in mBindArgs, using the shared cache object
     * held in zzfr.zzc. A null ContentResolver throws IllegalStateException, which zza(String)
     * catches.
     */
    public final Object zza() {
        SimpleSQLiteQuery loader = (SimpleSQLiteQuery) this.mBindArgs;
        String key = (String) this.mQuery;
        ContentResolver contentResolver = ((Context) loader.mQuery).getContentResolver();
        com.google.android.gms.internal.measurement.zzfv gservices = (com.google.android.gms.internal.measurement.zzfv) zzfr.zzc;
        if (contentResolver == null) {
            gservices.getClass();
            throw new IllegalStateException("ContentResolver needed with GservicesDelegateSupplier.init()");
        }
        Object cacheVersion;
        String value = null;
        // Under the cache lock, the first use creates the map, a new version token in zzg and a
        // content observer on zzfu.zza. When zza is set, getAndSet both clears the flag and
        // empties every map, and replacing the token makes reads started earlier no longer match.
        synchronized (gservices) {
            HashMap cache = gservices.zzb;
            if (cache == null) {
                gservices.zza.set(false);
                gservices.zzb = new HashMap(16, 1.0f);
                gservices.zzg = new Object();
                contentResolver.registerContentObserver(zzfu.zza, true, new zzfx(gservices, 0));
            } else if (gservices.zza.getAndSet(false)) {
                gservices.zzb.clear();
                gservices.zzc.clear();
                gservices.zzd.clear();
                gservices.zze.clear();
                gservices.zzf.clear();
                gservices.zzg = new Object();
                gservices.zzh = false;
            }
            cacheVersion = gservices.zzg;
            // A cached key returns its stored value, including a stored null, without touching the
            // ContentResolver.
            if (gservices.zzb.containsKey(key)) {
                String cached = (String) gservices.zzb.get(key);
                if (cached != null) {
                    value = cached;
                }
                return value;
            }
            // Keys starting with any prefix in zzi are never fetched one by one. The first such
            // lookup loads all prefixed keys in bulk, and any prefixed key still missing from the
            // cache afterwards returns null.
            String[] prefixes = gservices.zzi;
            for (String prefix : prefixes) {
                if (key.startsWith(prefix)) {
                    // Keys with a known prefix are loaded in bulk once.
                    if (!gservices.zzh) {
                        try {
                            gservices.zzk.getClass();
                            // Keys present in any of the zzc, zzd, zze or zzf maps are dropped
                            // from the bulk result, so those entries are not added to zzb.
                            HashMap map = zzcg.zza(contentResolver, gservices.zzi);
                            if (!map.isEmpty()) {
                                Set keys = map.keySet();
                                keys.removeAll(gservices.zzc.keySet());
                                keys.removeAll(gservices.zzd.keySet());
                                keys.removeAll(gservices.zze.keySet());
                                keys.removeAll(gservices.zzf.keySet());
                            }
                            if (!map.isEmpty()) {
                                if (gservices.zzb.isEmpty()) {
                                    gservices.zzb = map;
                                } else {
                                    gservices.zzb.putAll(map);
                                }
                            }
                            // zzh is set only after a successful bulk load. A zzgb failure leaves
                            // it false, so the next prefixed lookup tries the bulk load again.
                            gservices.zzh = true;
                        } catch (zzgb e) {
                        }
                        if (gservices.zzb.containsKey(key)) {
                            String cached = (String) gservices.zzb.get(key);
                            if (cached != null) {
                                value = cached;
                            }
                            return value;
                        }
                    }
                    return value;
                }
            }
        }
        String fetched;
        try {
            gservices.zzk.getClass();
            // The single-key read happens outside the lock. A zzgb failure returns null without
            // caching anything.
            fetched = zzcg.zza(contentResolver, key);
        } catch (zzgb e) {
            return value;
        }
        if (fetched != null && fetched.equals(null)) {
            fetched = null;
        }
        synchronized (gservices) {
            // Only cache when no reset happened while reading.
            if (cacheVersion == gservices.zzg) {
                // A null result is cached as well, so a missing key is not queried again until the
                // next reset.
                gservices.zzb.put(key, fetched);
            }
        }
        if (fetched != null) {
            value = fetched;
        }
        return value;
    }

    @Override
    public final Object zza(String key) {
        Context context = (Context) this.mQuery;
        if (context != null && (!zzge.zza() || zzge.zzc(context))) {
            try {
                SimpleSQLiteQuery query = new SimpleSQLiteQuery(this, key, 14);
                Object result;
                try {
                    result = query.zza();
                } catch (SecurityException e) {
                    // A SecurityException on the first attempt triggers one retry with the
                    // caller's Binder identity cleared. Restoring the identity in finally puts it
                    // back even if the retry throws.
                    long identity = Binder.clearCallingIdentity();
                    try {
                        result = query.zza();
                    } finally {
                        Binder.restoreCallingIdentity(identity);
                    }
                }
                return (String) result;
            } catch (IllegalStateException | SecurityException | NullPointerException e) {
                Log.e("GservicesLoader", "Unable to read GServices for: " + key, e);
            }
        }
        return null;
    }

    /**
     * Lazily builds PersistedInstallation.<persistence key>.json in the app's files directory. The
     * null check is repeated inside the synchronized block, so two threads racing here create only
     * one File.
     */
    public final File getDataFile() {
        if (((File) this.mQuery) == null) {
            synchronized (this) {
                if (((File) this.mQuery) == null) {
                    FirebaseApp firebaseApp = (FirebaseApp) this.mBindArgs;
                    // checkNotDeleted runs before the FirebaseApp's context or persistence key is
                    // read.
                    firebaseApp.checkNotDeleted();
                    this.mQuery = new File(firebaseApp.applicationContext.getFilesDir(), "PersistedInstallation." + ((FirebaseApp) this.mBindArgs).getPersistenceKey() + ".json");
                }
            }
        }
        return (File) this.mQuery;
    }

    /**
     * Serializes the entry to JSON, with the status stored as its enum ordinal, and writes it to a
     * temp file in the same directory. The temp file is then renamed over the data file, so the
     * data file is replaced only by a complete write. JSON and I/O failures are swallowed, leaving
     * the previous file in place.
     */
    public final void insertOrUpdatePersistedInstallationEntry(AutoValue_PersistedInstallationEntry prefs) {
        try {
            JSONObject json = new JSONObject();
            File tmpFile;
            json.put("Fid", prefs.firebaseInstallationId);
            json.put("Status", prefs.registrationStatus.ordinal());
            json.put("AuthToken", prefs.authToken);
            json.put("RefreshToken", prefs.refreshToken);
            json.put("TokenCreationEpochInSecs", prefs.tokenCreationEpochInSecs);
            json.put("ExpiresInSecs", prefs.expiresInSecs);
            json.put("FisError", prefs.fisError);
            FirebaseApp firebaseApp = (FirebaseApp) this.mBindArgs;
            firebaseApp.checkNotDeleted();
            tmpFile = File.createTempFile("PersistedInstallation", "tmp", firebaseApp.applicationContext.getFilesDir());
            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                fos.write(json.toString().getBytes("UTF-8"));
            }
            // renameTo reports failure by returning false; that is turned into an IOException,
            // which the outer catch swallows.
            if (!tmpFile.renameTo(getDataFile())) {
                throw new IOException("unable to rename the tmpfile to PersistedInstallation");
            }
        } catch (JSONException e) {
        } catch (IOException e2) {
        }
    }

    /**
     * Reads the whole data file in 16 KB chunks and parses it. A missing, unreadable or malformed
     * file gives an empty JSON object, so every field falls back to its default: null strings,
     * ordinal 0 for the status and 0 for both times. A stored ordinal outside the status enum
     * throws ArrayIndexOutOfBoundsException.
     */
    public final AutoValue_PersistedInstallationEntry readPersistedInstallationEntryValue() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        JSONObject json;
        try (FileInputStream f = new FileInputStream(getDataFile())) {
            while (true) {
                int advance = f.read(chunk, 0, 16384);
                // read returns -1 only at end of file, and the buffer is parsed only then, once
                // all chunks are in.
                if (advance < 0) {
                    json = new JSONObject(buf.toString());
                    break;
                }
                buf.write(chunk, 0, advance);
            }
        } catch (IOException | JSONException e) {
            json = new JSONObject();
        }
        String fid = json.optString("Fid", null);
        int statusInt = json.optInt("Status", 0);
        String authToken = json.optString("AuthToken", null);
        String refreshToken = json.optString("RefreshToken", null);
        long tokenCreationTime = json.optLong("TokenCreationEpochInSecs", 0L);
        long expiresIn = json.optLong("ExpiresInSecs", 0L);
        String fisError = json.optString("FisError", null);
        // The builder first gets default values and ATTEMPT_MIGRATION, then every field is
        // overwritten with what was read. soh takes the fid, opCode the auth token, status the
        // refresh token, data the creation time, crc the expiry and this$0 the error.
        Reader$MsgObj builder = new Reader$MsgObj();
        builder.data = 0L;
        builder.setRegistrationStatus(PersistedInstallation$RegistrationStatus.ATTEMPT_MIGRATION);
        builder.crc = 0L;
        builder.soh = fid;
        builder.setRegistrationStatus(PersistedInstallation$RegistrationStatus.values()[statusInt]);
        builder.opCode = authToken;
        builder.status = refreshToken;
        builder.data = tokenCreationTime;
        builder.crc = expiresIn;
        builder.this$0 = fisError;
        return builder.build();
    }

    @Override
    public final String toString() {
        // Role 11 prints the wrapped instance's simple class name and the add entries in braces,
        // for example Foo{count=42, flag=true}; an empty list gives Foo{}. Every other id uses
        // Object.toString.
        switch (this.$r8$classId) {
            case 11: {
                StringBuilder builder = new StringBuilder(100);
                builder.append(this.mBindArgs.getClass().getSimpleName());
                builder.append('{');
                int size = ((List) this.mQuery).size();
                for (int i = 0; i < size; i++) {
                    builder.append((String) ((List) this.mQuery).get(i));
                    if (i < size - 1) {
                        builder.append(", ");
                    }
                }
                return builder.append('}').toString();
            }
            default:
                return super.toString();
        }
    }
}
