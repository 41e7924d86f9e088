/*
 * Parses and verifies the strict line-based BS-LIZENZ-6 license text and returns it as an
 * MLicenseV5 object, while verifyPersonalized sends texts of the other format to
 * MLicenseV5.verify. verify checks in this order: the byte layout (size, UTF-8, LF endings, no
 * control characters, the fixed 35-key order), then the fixed rights and policies, the
 * installation binding, the dates, the personal fields and the PNG logos. Only after all of these
 * does it check the RSA-SHA256 signature over every line except SIGNATURE. decodeBase64 and
 * validatePng accept exactly one canonical encoding per value. The assert methods compare a
 * verified license with an activation request and with a license that was stored earlier.
 */
package de.brivavio.trainingsschiessen;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashMap;
import java.util.Map;

/** Kanonische BS-LIZENZ-6-Version für persönliche M-Vollversionen mit PNG-Logos. */
final class MLicenseV6 {
    /**
     * Value expected after "FORMAT=" on the first line; isV6 and assertRequestedFormat compare
     * against it as well.
     */
    static final String FORMAT = "BS-LIZENZ-6";
    /**
     * Upper bound in bytes for the whole license, checked before any decoding.
     */
    static final int MAX_BYTES = 1024*1024;
    /**
     * Cap for each decoded logo (256 KiB), applied both to the Base64 decoding and again in
     * validatePng.
     */
    static final int MAX_LOGO_BYTES = 262144;
    /**
     * Exact line order of the license: verify requires line i to start with KEYS[i]+"=", the
     * personal fields begin at index 9 (FIRST_NAME_B64), and SIGNATURE, the last entry, is the
     * only line left out of the signed text.
     */
    static final String[] KEYS = {
        "FORMAT","PRODUCT","VISIBLE_VERSION","BUILD","ROLE","INSTALLATION_ID","SHOOTER_ID","LICENSE_ID","CUSTOMER_ID",
        "FIRST_NAME_B64","LAST_NAME_B64","FULL_NAME_B64","STREET_B64","POSTAL_CODE_B64","CITY_B64","EMAIL_B64","PHONE_B64",
        "ORGANIZATION_NAME_B64","ORGANIZATION_POSTAL_CODE_B64","ORGANIZATION_CITY_B64","ORGANIZATION_EMAIL_B64",
        "NAME_POLICY","ADDRESS_POLICY","ORGANIZATION_POLICY","LOGO_POLICY","LOGO_LEFT_PNG_B64","LOGO_RIGHT_PNG_B64",
        "LICENSE_TYPE","ADDITIONAL_WORKSTATIONS","SERVER_PERMISSION","VALID_FROM_UTC","VALID_UNTIL_UTC","ISSUED_UTC",
        "SIGNATURE_ALGORITHM","SIGNATURE"
    };

    /**
     * Only a cheap prefix test for routing and proves nothing about validity;
     * "FORMAT=BS-LIZENZ-6\n..." is true, the same first line ending in CRLF is false.
     */
    static boolean isV6(String licenseText) {
        return licenseText != null && licenseText.startsWith("FORMAT="+FORMAT+"\n");
    }

    static boolean isPersonalized(String licenseText) {
        return isV6(licenseText) || MDeactivationReceipt.isV5(licenseText);
    }

    /**
     * Encodes strictly: with REPORT, an unpaired surrogate makes the encoder throw instead of
     * writing a replacement byte, so the bytes match the characters exactly; null throws the
     * missing-file error.
     */
    static byte[] utf8Bytes(String value) throws Exception {
        if (value == null) throw MLicenseV5.invalid("Die Lizenzdatei fehlt.");
        java.nio.ByteBuffer buffer = java.nio.charset.StandardCharsets.UTF_8.newEncoder()
            .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
            .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
            .encode(java.nio.CharBuffer.wrap(value));
        // Copies only the remaining bytes, because the encoder's buffer can be larger than its
        // content.
        byte[] result=new byte[buffer.remaining()];
        buffer.get(result);
        return result;
    }

    static MLicenseV5 verifyPersonalized(String licenseText, byte[] signaturePublicKey,
            String expectedInstallationId, MDeactivationReceipt.Codec codec) throws Exception {
        // Encoding happens before dispatch, so both verifiers receive the same strictly encoded
        // bytes.
        byte[] bytes=utf8Bytes(licenseText);
        return isV6(licenseText) ? verify(bytes,signaturePublicKey,expectedInstallationId,codec)
            : MLicenseV5.verify(bytes,signaturePublicKey,expectedInstallationId,codec);
    }

    static MLicenseV5 verify(byte[] data, byte[] signaturePublicKey, String expectedInstallationId,
            MDeactivationReceipt.Codec codec) throws Exception {
        // Rejecting empty input here also guarantees that text.charAt(0) below has a character to
        // read.
        if (data == null || data.length == 0 || data.length > MAX_BYTES) throw MLicenseV5.invalid("Lizenzdatei fehlt oder ist groesser als 1 MiB.");
        String text = MLicenseV5.utf8(data);
        // A BOM, a missing final LF or an empty last line is rejected, so the split below yields
        // one line per key.
        if (text.charAt(0) == '\uFEFF' || !text.endsWith("\n") || text.endsWith("\n\n")) throw MLicenseV5.invalid("Die Lizenz benoetigt UTF-8 ohne BOM und unveraenderte LF-Zeilenenden.");
        // LF is the only control character allowed; CR, tab and the rest fail, which also rules
        // out CRLF endings.
        for (int i = 0; i < text.length(); i++) if (Character.isISOControl(text.charAt(i)) && text.charAt(i) != '\n') throw MLicenseV5.invalid("Die Lizenzdatei enthaelt Steuerzeichen.");
        // Drops the single final LF and splits with limit -1 so that empty field values still
        // count as lines; a valid license gives exactly 35 entries.
        String[] lines = text.substring(0, text.length()-1).split("\n", -1);
        String[] fields = new String[KEYS.length];
        Map<String,String> values = new LinkedHashMap<>();
        if (lines.length != KEYS.length) throw MLicenseV5.invalid("Die Lizenz benoetigt genau 35 Felder.");
        for (int i=0;i<KEYS.length;i++) {
            String prefix=KEYS[i]+"="; if (!lines[i].startsWith(prefix)) throw MLicenseV5.invalid("Die Lizenzfelder stehen nicht in der vorgeschriebenen Reihenfolge.");
            // fields keeps the raw values in key order for MLicenseV5; a value with leading or
            // trailing whitespace fails even when its key matched.
            String value=lines[i].substring(prefix.length()); fields[i]=value; if (!value.equals(value.trim())) throw MLicenseV5.invalid("Ein Lizenzfeld enthaelt Rand-Leerzeichen.");
            values.put(KEYS[i],value);
        }
        // Every right must have its single allowed value; for example INSTALLATION_ID must be 64
        // lowercase hex digits with an optional "m3-" prefix, and BUILD must be "A" followed by 5
        // to 10 digits.
        if (!FORMAT.equals(values.get("FORMAT")) || !"M".equals(values.get("PRODUCT")) || !"APP".equals(values.get("ROLE"))
            || !values.get("VISIBLE_VERSION").matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+") || !values.get("BUILD").matches("A[0-9]{5,10}")
            || !values.get("INSTALLATION_ID").matches("(?:m3-)?[0-9a-f]{64}") || !values.get("SHOOTER_ID").matches("[0-9]{7}-[0-9]{7}")
            || !identifier(values.get("LICENSE_ID")) || !identifier(values.get("CUSTOMER_ID"))
            || !"VOLLVERSION".equals(values.get("LICENSE_TYPE")) || !"0".equals(values.get("ADDITIONAL_WORKSTATIONS"))
            || !"0".equals(values.get("SERVER_PERMISSION")) || !"RSA-SHA256".equals(values.get("SIGNATURE_ALGORITHM"))) {
            throw MLicenseV5.invalid("Die Lizenz gehoert nicht zur M-Vollversion oder enthaelt ungueltige Rechte.");
        }
        // Kept apart from the format rules so that a correct license for another device gets its
        // own error code; a null expected ID is rejected too.
        if (expectedInstallationId == null || !values.get("INSTALLATION_ID").equals(expectedInstallationId))
            throw new MActivationPackage.InvalidActivation("M_LICENSE_OTHER_INSTALLATION","Die Lizenz gehoert zu einem anderen Geraet.");
        if (!"FIXED".equals(values.get("NAME_POLICY")) || !"EDITABLE".equals(values.get("ADDRESS_POLICY"))
            || !"EDITABLE".equals(values.get("ORGANIZATION_POLICY")) || !"LICENSE_FIXED".equals(values.get("LOGO_POLICY")))
            throw MLicenseV5.invalid("Die signierten Bearbeitungsregeln passen nicht zu M.");
        // The issue time is parsed strictly first; a full version must start exactly at its issue
        // time and have "-" as its open end.
        long issued=utc(values.get("ISSUED_UTC")); if (!values.get("VALID_FROM_UTC").equals(values.get("ISSUED_UTC")) || !"-".equals(values.get("VALID_UNTIL_UTC")))
            throw MLicenseV5.invalid("Die Gueltigkeitsangaben passen nicht zur Vollversion.");
        Map<String,String> personal=new LinkedHashMap<>();
        for (int i=0;i<MLicenseV5.PERSONAL.length;i++) {
            // Decodes the Base64 personal fields starting at KEYS[9]; the byte cap is four times
            // the limit that validatePersonal then applies to the UTF-8 text, and each validated
            // value is stored under its PERSONAL name.
            byte[] raw=decodeBase64(values.get(KEYS[i+9]),MLicenseV5.LIMITS[i]*4,codec); personal.put(MLicenseV5.PERSONAL[i],MLicenseV5.validatePersonal(MLicenseV5.PERSONAL[i],MLicenseV5.utf8(raw),MLicenseV5.LIMITS[i]));
        }
        // Both names must be non-blank, and fullName must equal them joined by one space and
        // trimmed; first "A" and last "B" require fullName "A B".
        if (personal.get("firstName").trim().isEmpty() || personal.get("lastName").trim().isEmpty() || !personal.get("fullName").equals((personal.get("firstName")+" "+personal.get("lastName")).trim()))
            throw MLicenseV5.invalid("Der signierte Vor- und Nachname ist unvollstaendig.");
        // Logos are only validated here; the result keeps their Base64 strings, not the decoded
        // bytes.
        decodeLogo(values.get("LOGO_LEFT_PNG_B64"),codec); decodeLogo(values.get("LOGO_RIGHT_PNG_B64"),codec);
        // decodeBase64 admits up to 256 bytes (344 characters), and the equality test then rejects
        // shorter signatures.
        byte[] signature=decodeBase64(values.get("SIGNATURE"),256,codec); if (signature.length != 256) throw MLicenseV5.invalid("Die M-Signatur muss 256 Bytes lang sein.");
        RSAPublicKey key=(RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(signaturePublicKey));
        // A 2048-bit modulus matches the 256-byte signature length required above.
        if (key.getModulus().bitLength() != 2048) throw MLicenseV5.invalid("M benoetigt seinen vorhandenen RSA-2048-Ausstellerpruefschluessel.");
        Signature verifier=Signature.getInstance("SHA256withRSA"); verifier.initVerify(key);
        StringBuilder signed=new StringBuilder();
        // The signed message is the first 34 lines (everything before SIGNATURE) joined by LF,
        // with no trailing LF.
        for (int i=0;i<KEYS.length-1;i++) { if(i>0) signed.append('\n'); signed.append(lines[i]); }
        verifier.update(utf8Bytes(signed.toString()));
        // The signature is checked last, so any format error found earlier is reported instead of
        // a signature error.
        if (!verifier.verify(signature)) throw new MActivationPackage.InvalidActivation("M_LICENSE_SIGNATURE","Die digitale Lizenzsignatur ist ungueltig.");
        // text is the whole license including its final LF; the logos stay in canonical Base64
        // form for the comparison in assertRequestMatches.
        return new MLicenseV5(fields,text,personal,issued,FORMAT,values.get("NAME_POLICY"),values.get("ADDRESS_POLICY"),values.get("ORGANIZATION_POLICY"),values.get("LOGO_POLICY"),values.get("LOGO_LEFT_PNG_B64"),values.get("LOGO_RIGHT_PNG_B64"));
    }

    /**
     * Accepts only padded standard Base64 that re-encodes to the same string; maxDecoded 256
     * allows at most ((256+2)/3)*4 = 344 characters, and the length must be a multiple of 4.
     */
    static byte[] decodeBase64(String value, int maxDecoded, MDeactivationReceipt.Codec codec) {
        if (value == null || value.length() > ((maxDecoded + 2) / 3) * 4 || value.length() % 4 != 0)
            throw MLicenseV5.invalid("Ein Lizenzfeld ist kein kanonisches Base64.");
        int padding = 0;
        for (int i=0;i<value.length();i++) {
            char c=value.charAt(i);
            // '=' may appear only in the last two positions and at most twice, so "QQ==" passes
            // and "Q=Q=" fails.
            if (c=='=') {
                if(i < value.length()-2 || ++padding>2) throw MLicenseV5.invalid("Ein Lizenzfeld ist nicht kanonisch Base64-kodiert.");
            } else if (padding > 0 || !((c>='A'&&c<='Z')||(c>='a'&&c<='z')||(c>='0'&&c<='9')||c=='+'||c=='/'))
                throw MLicenseV5.invalid("Ein Lizenzfeld ist nicht kanonisch Base64-kodiert.");
        }
        byte[] result;
        // The codec receives the URL-safe alphabet without padding, so the standard input is
        // converted first; an IllegalArgumentException from the codec becomes a license error.
        try { result=codec.decode(value.replace('+','-').replace('/','_').replace("=","")); }
        catch(IllegalArgumentException exception) { throw MLicenseV5.invalid("Ein Lizenzfeld enthaelt ungueltiges Base64."); }
        // The round trip rejects non-zero leftover bits: "QR==" would decode to the same byte as
        // "QQ==" but does not re-encode to itself.
        if(result.length > maxDecoded || !MLicenseV5.standardBase64(result,codec).equals(value)) throw MLicenseV5.invalid("Ein Lizenzfeld ist nicht eindeutig kodiert.");
        return result;
    }

    /**
     * An empty field means no logo and comes back as an empty array without any PNG checks.
     */
    static byte[] decodeLogo(String value, MDeactivationReceipt.Codec codec) {
        byte[] result=decodeBase64(value,MAX_LOGO_BYTES,codec);
        if(result.length != 0) validatePng(result);
        return result;
    }

    /**
     * Walks the PNG chunk chain, where each chunk is a 4-byte length, a 4-byte type, the data and
     * a 4-byte CRC, so one chunk takes 12 + length bytes.
     */
    static void validatePng(byte[] data) {
        if(data == null || data.length < 45 || data.length > MAX_LOGO_BYTES) throw MLicenseV5.invalid("Ein Logo muss PNG mit hoechstens 256 KiB sein.");
        // Compares the eight-byte PNG file signature.
        int[] signature={137,80,78,71,13,10,26,10}; for(int i=0;i<8;i++) if((data[i]&0xff)!=signature[i]) throw MLicenseV5.invalid("Das Logo ist keine PNG-Datei.");
        int offset=8; boolean ihdr=false, idat=false;
        // The loop stops once fewer than 12 bytes remain, which cannot hold even an empty chunk;
        // leaving it without reaching IEND throws below.
        while(offset<=data.length-12) {
            // The sum is computed in long so that a huge declared length cannot wrap around and
            // slip past the bounds check.
            long declared=uint32(data,offset); if(declared>MAX_LOGO_BYTES || offset + 12L + declared > data.length) throw MLicenseV5.invalid("Das PNG besitzt eine ungueltige Blocklaenge.");
            // Each of the four chunk type bytes must be an ASCII letter.
            int length=(int)declared; int typeOffset=offset+4; for(int i=typeOffset;i<typeOffset+4;i++) if(!((data[i]>='A'&&data[i]<='Z')||(data[i]>='a'&&data[i]<='z'))) throw MLicenseV5.invalid("Das PNG besitzt einen ungueltigen Blocktyp.");
            // As the PNG format defines, the CRC covers the type and the data but not the length
            // field.
            java.util.zip.CRC32 crc=new java.util.zip.CRC32(); crc.update(data,typeOffset,length+4);
            if(crc.getValue()!=uint32(data,typeOffset+4+length)) throw MLicenseV5.invalid("Das PNG besitzt einen fehlerhaften CRC-Pruefwert.");
            String type=new String(data,typeOffset,4,java.nio.charset.StandardCharsets.US_ASCII);
            // The first chunk must be IHDR with 13 data bytes; width and height are its first two
            // 32-bit values, each must be 1 to 10000, and their product at most 25000000.
            if(!ihdr) { if(!"IHDR".equals(type) || length != 13) throw MLicenseV5.invalid("Das PNG beginnt nicht mit einem gueltigen IHDR."); long width=uint32(data,typeOffset+4),height=uint32(data,typeOffset+8); if(width<1||height<1||width>10000||height>10000||width*height>25000000L) throw MLicenseV5.invalid("Das PNG besitzt ungueltige Bildabmessungen."); ihdr=true; }
            else if("IHDR".equals(type)) throw MLicenseV5.invalid("Das PNG enthaelt mehrere IHDR-Bloecke.");
            if("IDAT".equals(type)) idat=true;
            // IEND must follow at least one IDAT, be empty and end exactly at the last byte, so
            // any trailing data fails.
            if("IEND".equals(type)) { if(!idat || length != 0 || offset+12 != data.length) throw MLicenseV5.invalid("Das PNG besitzt kein vollstaendiges Ende."); return; }
            offset += 12 + length;
        }
        throw MLicenseV5.invalid("Die PNG-Blockkette ist unvollstaendig.");
    }

    /**
     * A request key that is missing is not compared, and a shooterId that is empty or "-" is
     * skipped, but an installationId that is present must match.
     */
    static void assertRequestMatches(MLicenseV5 license, Map<String,String> request) {
        assertRequestedFormat(license, request);
        String installation=request.get("installationId"), shooter=request.get("shooterId");
        if((installation!=null && !installation.equals(license.installationId)) || (shooter!=null && !shooter.isEmpty() && !"-".equals(shooter) && !shooter.equals(license.shooterId))) throw new MActivationPackage.InvalidActivation("M_LICENSE_REQUEST_MISMATCH","Lizenz und Anfrage gehoeren nicht zu derselben Installation oder Schuetzenidentitaet.");
        // Name keys are compared only when the request contains them, and then exactly, so an
        // empty value also counts.
        for(String key:new String[]{"firstName","lastName","fullName"}) if(request.containsKey(key) && !license.personal.get(key).equals(request.get(key))) throw new MActivationPackage.InvalidActivation("M_LICENSE_REQUEST_MISMATCH","Der feste Lizenzname stimmt nicht mit der Anfrage ueberein.");
        String left=request.get("logoLeftPngBase64"), right=request.get("logoRightPngBase64");
        // If either logo is sent, both must equal the signed Base64 text, with a missing one
        // counted as empty; sending only a left logo therefore requires a license without a right
        // logo.
        if((left!=null&&!left.isEmpty())||(right!=null&&!right.isEmpty())) {
            if(!license.logoLeftPngBase64.equals(left==null?"":left) || !license.logoRightPngBase64.equals(right==null?"":right)) throw new MActivationPackage.InvalidActivation("M_LICENSE_REQUEST_MISMATCH","Die signierten Logos stimmen nicht mit den mitgesendeten Logos ueberein.");
        }
    }

    static void assertRequestedFormat(MLicenseV5 license, Map<String,String> request) {
        String requested=request.get("licenseFormat");
        // An explicit licenseFormat must name the license format exactly, for example
        // "BS-LIZENZ-6".
        if(requested!=null && !requested.isEmpty() && !requested.equals(license.licenseFormat)) throw new MActivationPackage.InvalidActivation("M_LICENSE_REQUEST_MISMATCH","Die Lizenz entspricht nicht dem ausdruecklich angeforderten Lizenzformat.");
        for(String key:new String[]{"format","requestFormat"}) {
            String value=request.get(key); if(value==null || value.isEmpty()) continue;
            // Request format 1 pairs only with BS-LIZENZ-5 and format 2 only with BS-LIZENZ-6; any
            // other non-empty value fails.
            boolean matches=("BS-LZM-REQUEST-1".equals(value) && "BS-LIZENZ-5".equals(license.licenseFormat))
                || ("BS-LZM-REQUEST-2".equals(value) && MLicenseV6.FORMAT.equals(license.licenseFormat));
            if(!matches) throw new MActivationPackage.InvalidActivation("M_LICENSE_REQUEST_MISMATCH","Anfrageformat und signierte Lizenz passen nicht zusammen.");
        }
    }

    /**
     * With no stored license any candidate passes; otherwise a null candidate, or a step down from
     * format 6 to an older one, is refused.
     */
    static void assertTransition(MLicenseV5 existing, MLicenseV5 candidate) {
        if(existing==null) return;
        if(candidate==null || (existing.isV6() && !candidate.isV6())) throw new MActivationPackage.InvalidActivation("M_LICENSE_REPLAY","Die personalisierte Lizenz darf nicht auf ein aelteres Lizenzformat zurueckgestuft werden.");
        // Installation, shooter, license and customer IDs and the first and last names must stay
        // the same, while address and organization fields may change.
        if(!existing.installationId.equals(candidate.installationId) || !existing.shooterId.equals(candidate.shooterId) || !existing.licenseId.equals(candidate.licenseId) || !existing.customerId.equals(candidate.customerId) || !existing.personal.get("firstName").equals(candidate.personal.get("firstName")) || !existing.personal.get("lastName").equals(candidate.personal.get("lastName")))
            throw new MActivationPackage.InvalidActivation("M_LICENSE_IDENTITY","Die neue Freischaltung gehoert zu einer anderen Schuetzen- oder Kundenidentitaet.");
        // Importing the identical text again is allowed; a different text must carry a strictly
        // later issue time.
        if(!existing.text.equals(candidate.text) && candidate.issuedAtMillis <= existing.issuedAtMillis) throw new MActivationPackage.InvalidActivation("M_LICENSE_REPLAY","Eine aeltere oder widerspruechliche Lizenz wird nicht uebernommen.");
    }

    /**
     * Requires 1 to 128 characters with a letter or digit at both ends and only dots, underscores
     * and hyphens between them, and no ".."; "AB-12.c" passes, "a..b" and "-a" fail.
     */
    private static boolean identifier(String value) {
        return value.length()>0 && value.length()<=128 && !value.contains("..") && value.matches("[A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?");
    }
    /**
     * Reads a big-endian unsigned 32-bit value into a long, so values above Integer.MAX_VALUE stay
     * positive.
     */
    private static long uint32(byte[] data,int offset){ return ((long)(data[offset]&0xff)<<24)|((long)(data[offset+1]&0xff)<<16)|((long)(data[offset+2]&0xff)<<8)|(data[offset+3]&0xff); }
    /**
     * The regex fixes the shape; strict parsing plus a format round trip then rejects impossible
     * values such as hour 25 or a day the month does not have, and the result is epoch
     * milliseconds in UTC.
     */
    private static long utc(String value){ if(!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z")) throw MLicenseV5.invalid("Das Lizenzdatum ist ungueltig."); java.text.SimpleDateFormat format=new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",java.util.Locale.ROOT); format.setTimeZone(java.util.TimeZone.getTimeZone("UTC")); format.setLenient(false); java.text.ParsePosition position=new java.text.ParsePosition(0); java.util.Date date=format.parse(value,position); if(date==null || position.getIndex()!=value.length() || !format.format(date).equals(value)) throw MLicenseV5.invalid("Das Lizenzdatum ist ungueltig."); return date.getTime(); }
}
