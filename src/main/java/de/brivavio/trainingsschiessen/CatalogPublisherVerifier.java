/*
 * Checks that a master catalog was signed by the holder of one of two embedded RSA public keys
 * before its bytes are used. verify picks the key from the given key id and rebuilds it from its
 * hex-encoded X.509 SubjectPublicKeyInfo form. It then checks an SHA256withRSA signature over a
 * fixed text header followed by the raw catalog bytes. Every rejection surfaces as an exception.
 */
package de.brivavio.trainingsschiessen;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

final class CatalogPublisherVerifier {
    static final String FORMAT = "SCHIESSSPORT-MANAGER-SIGNED-CATALOG";
    static final String ALGORITHM = "RSA-3072-SHA256";
    static final String KEY_ID = "MW-CATALOG-2026-09";
    static final String APP_KEY_ID = "MUSTER-SSV-M-KATALOG-2026-12";
    private static final String SPKI_HEX = "308201a2300d06092a864886f70d01010105000382018f003082018a0282018100923c028654631e08ad8d9f7f0fb2015fc3fe5e5f8ecc8812e36c40d7304557ca73b0e1c171c48c083a0161873336421181d45ab146dccd9c1eca999d0bd33e59437452ff5a534ff8c0fb8dcb765829f5dde61494c7837fba1ddeee60f61226530b7c95bd4765e38553d281f1215e80dfb69c1eccac8ee28a87e2dde70dcec86ebedeac15c6924184a25426bfe90db13b0b18606102332888c9ba6fea6f6d38268632a750bb3edf4798657290e5f3d53a5525e74cc4b961ada6361e5abff856571588a358505c57e2bcdf14c10e65b28d97d80273192474807fdb6d40de997ac940f79ab790acf3935a3526bae33520fac7aca361a20bbf0e0770dbcc5eeff32b61c407b9a33f465e98be55f5ffcd6acc70e6a58502e858ca28dfdd6f1e3952eeac9855e4262c9d87872a6f80c71f1f8f62980c9c41bfe9cab7ef2b712da2b684c59883858b483bcefbc5cf37495be323f3231205457c612a3c3532464130bec4b084821cbdd36bb9796cec8413224e07b61c37fe7fea8fc96fd992413d28f6d10203010001";

    static void verify(byte[] catalogBytes, byte[] signature, String keyId) throws Exception {
        // Rejects empty catalogs and catalogs over 16 MiB (16777216 bytes). A 3072-bit RSA
        // signature is always 3072 / 8 = 384 bytes long, so any other length cannot verify.
        if (catalogBytes.length == 0 || catalogBytes.length > 16777216
                || signature.length != 384) {
            throw new SecurityException("Ungueltige Signaturcodierung des Masterkatalogs.");
        }
        final String publicKeyHex;
        // Only the exact app key id selects the app key; any other id, null included, falls back
        // to the default key. The id is still part of the signed header, so a mismatched id makes
        // verification fail.
        if (APP_KEY_ID.equals(keyId)) {
            publicKeyHex = "308201a2300d06092a864886f70d01010105000382018f003082018a0282018100b27a610f3753b75c4131badd582aa2726a1567f7c136d9b435e61edb26c55c82ce4b89de73dcd88b8d8d90a8964ece775ad1e53045b5df356530c2b1e5c0f93b1647cb6972ba3bdc9cb26316d55fc899bd148c18d958c10db37c15a8ae7649f1f8933092c379c0c1ee07c831d4767374d242270af09d545c187c9ff63e77327692644c721169daad701e9d4ce817466070f9a2720831afd16e058539e580870a3b44b1576b819b0605fb5323725fcb4588728eb585b704a7c3065c88ba5ec50651e31583aeed3352fccb219d40e5103e04641dd92ea2e6640f2750ee3500eb2e07671d4e12edceb43d3d4aea6f3474fe3e145aee41b25c06d095e1d3a128d8637dd6d3abced2753fed6dbbda879e7110e9d6745dd22753a16f0178a554ad29b2cc103dd335f44a2f7151246a21de40066dcc266914e370bca23f61f058c4422ea5310a6ad990b7826f8ce3167c5abba533a4b21f1603326c58173a141a8a2f2348c051df361714d8e200574d31a8de7ff6ee3ebc77df4ac2bd00dad1dbda5e570203010001";
        } else {
            publicKeyHex = SPKI_HEX;
        }
        // Turns each pair of hex digits into one byte, e.g. "30" at offset 0 becomes 0x30. A
        // non-hex character makes parseInt throw.
        byte[] encoded = new byte[publicKeyHex.length() / 2];
        for (int index = 0; index < encoded.length; index++) {
            int offset = index * 2;
            encoded[index] = (byte) Integer.parseInt(
                    publicKeyHex.substring(offset, offset + 2),
                    16
            );
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(encoded)));
        // The header "format\n1.0\nalgorithm\nkeyId\n" is hashed before the catalog, so the
        // signature also covers the format version and key id. The signer must use this exact
        // layout in UTF-8.
        verifier.update((
                FORMAT + "\n1.0\n" + ALGORITHM + "\n" + keyId + "\n"
        ).getBytes(StandardCharsets.UTF_8));
        verifier.update(catalogBytes);
        if (!verifier.verify(signature)) {
            throw new SecurityException(
                    "Die Herausgebersignatur des Masterkatalogs ist ungueltig."
            );
        }
    }
}
