/*
 * Checks that Encryptor round-trips text with a key tied to the id saved in SaveLoginInfo. The
 * first encryption leaves an id saved and later calls reuse it. Changing that id stops an earlier
 * ciphertext from decrypting to its text.
 */
package com.galratix.asdk.core.sandbox.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.galratix.asdk.core.sandbox.entity.SaveLoginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void encryptedStringDecryptsBackWithKeyFromSavedId() {
        String first = Encryptor.getEncryptString(context, "secure-id-1");
        // The id read after the first call is unchanged after the second, so the key is not
        // renewed per call.
        String id = new SaveLoginInfo(context).getId();
        assertNotNull(id);
        String second = Encryptor.getEncryptString(context, "ログイン情報 2");
        assertEquals(id, new SaveLoginInfo(context).getId());
        assertNotEquals(first, second);
        assertEquals("secure-id-1", Encryptor.getDecryptedString(context, first));
        assertEquals("ログイン情報 2", Encryptor.getDecryptedString(context, second));
    }

    @Test
    public void emptyTextGivesNullAndAnotherIdDoesNotDecrypt() {
        // Empty input gives null from encryption, and null input gives null from decryption.
        assertNull(Encryptor.getEncryptString(context, ""));
        assertNull(Encryptor.getDecryptedString(context, null));

        new SaveLoginInfo(context).setId("id-a");
        String encrypted = Encryptor.getEncryptString(context, "secure-id-1");
        new SaveLoginInfo(context).setId("id-b");
        assertNotEquals("secure-id-1", Encryptor.getDecryptedString(context, encrypted));
    }
}
