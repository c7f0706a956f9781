/*
 * Static helpers that sign a request with HMAC-SHA1 and Base64-encode a string.
 */
package ls.service.support;

import javax.annotation.Nonnull;

import ls.support.SupportConstants;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

public abstract class RequestSigner
{
  @Nonnull
  public static String signRequest(@Nonnull String requestId, @Nonnull String uri, @Nonnull String clientId, @Nonnull String clientSecret)
  {
    // Example: requestId r1, clientId c1 and uri /x give Zt-Request-Id:r1/Zt-Client-Id:c1//x, with
    // the doubled slash coming from a uri that starts with one.
    String source = "Zt-Request-Id:" + requestId + '/' + "Zt-Client-Id" + ':' + clientId + '/' + uri;
    
    // Returns the 40-character hex digest, keyed with clientSecret.
    return new HmacUtils(HmacAlgorithms.HMAC_SHA_1, clientSecret).hmacHex(source);
  }
  
  @Nonnull
  public static String toBase64(@Nonnull String source) {
    return Base64.encodeBase64String(source.getBytes(SupportConstants.UTF8_CHARSET));
  }
}
