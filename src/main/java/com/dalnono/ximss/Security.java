package com.dalnono.ximss;

import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class Security
{
   static byte[] decodeBase64(String text)
   {
      return Base64.getDecoder().decode(text);
   }

   static String encodeBase64(byte[] data)
   {
      return Base64.getEncoder().encodeToString(data);
   }

   /**
    * The CRAM-MD5 digest of RFC 2195: lowercase hex of HMAC-MD5 keyed by the password over the nonce.
    */
   static byte[] buildCRAMMD5(String password, String nonce) throws Exception
   {
      Mac mac = Mac.getInstance("HmacMD5");
      mac.init(new SecretKeySpec(password.getBytes(), "HmacMD5"));
      return HexFormat.of().formatHex(mac.doFinal(nonce.getBytes())).getBytes();
   }
}
