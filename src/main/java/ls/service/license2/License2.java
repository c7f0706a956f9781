/*
 * Wraps a license object whose payload bytes hold a serialized map of attributes, decoded once
 * when the wrapper is built. The fromFile and fromBytes factories both go through fromStream,
 * which reads the license object through a class-filtering stream; the constructor then decodes
 * the payload through the same filter. Accessors such as getProduct, isEvaluation and isManaged
 * read that map through getAttribute. verifySignature checks the stored signature over the raw
 * payload bytes, and serialize writes the license object back so fromBytes can read it again.
 */
package ls.service.license2;

import com.talnolio.licensing.UserLicense;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

import ls.service.license.KeyLoadException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.serialization.ValidatingObjectInputStream;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class License2
{
  private static final Logger LOG = LoggerFactory.getLogger(License2.class);

  private final UserLicense license;

  /**
   * Built once in the constructor and never rebuilt; an empty map when the payload is null or
   * zero-length.
   */
  private final Map<String, Object> attributes;


  public License2(UserLicense lic)
  {
    this.license = lic;

    // Decoding here means a malformed payload fails construction with IllegalStateException, which
    // fromStream wraps in KeyLoadException.
    this.attributes = readAttributes(lic);
  }

  private static Map<String, Object> readAttributes(UserLicense lic)
  {
    try
    {
      byte[] attributes = lic.getLicense();

      if ((attributes == null) || (attributes.length == 0)) {
        return Collections.emptyMap();
      }


      InputStream i = new ByteArrayInputStream(attributes);
      ObjectInputStream oi = openObjectStream(i);

      // The cast to Map is checked at runtime, so an accepted object that is not a map throws
      // ClassCastException, which the catch turns into IllegalStateException.
      return (Map<String, Object>)oi.readObject();
    }
    catch (Exception e) {
      throw new IllegalStateException("License Server error 0000000P.", e);
    }
  }

  private static ObjectInputStream openObjectStream(InputStream in) throws IOException
  {
    ValidatingObjectInputStream stream = new ValidatingObjectInputStream(in);
    // Only these classes and package patterns may be deserialized; any other class in the stream
    // makes readObject throw InvalidClassException.
    stream.accept(UserLicense.class, byte[].class);
    stream.accept("java.lang.*", "java.util.*", "com.talnolio.licensing.*");
    return stream;
  }


  public static License2 fromFile(File file)
  {
    try
    {
      // A missing file fails in the FileInputStream constructor and becomes KeyLoadException here;
      // read errors are wrapped inside fromStream instead.
      return fromStream(new FileInputStream(file));
    } catch (IOException e) {
      throw new KeyLoadException("License Server error 0000000Q.", e);
    }
  }

  public static License2 fromBytes(byte[] body)
  {
    return fromStream(new ByteArrayInputStream(body));
  }

  private static License2 fromStream(InputStream inputStream)
  {
    ObjectInputStream objectInputStream = null;
    try
    {
      objectInputStream = openObjectStream(inputStream);


      Object obj = objectInputStream.readObject();
      // An object that is not a license fails this cast and is reported as KeyLoadException, like
      // any other failure in this block.
      return new License2((UserLicense)obj);
    }
    catch (Exception e) {
      throw new KeyLoadException("License Server error 0000000Z.", e);
    } finally {
      IOUtils.closeQuietly(objectInputStream);
    }
  }


  @Nonnull
  public String getProduct()
  {
    // A missing Product attribute gives an empty string rather than null; a value that is not a
    // String throws ClassCastException.
    return StringUtils.trimToEmpty((String)getAttribute("Product"));
  }

  public boolean isEvaluation()
  {
    return "evaluation".equals(getAttribute("Type"));
  }

  public boolean isManaged()
  {
    // evaluation licenses are treated as managed as well
    if (isEvaluation())
      return true;
    return "managed".equals(getAttribute("Type"));
  }


  public <T> T getAttribute(String name)
  {
    // The cast is unchecked, so a type mismatch surfaces at the caller's assignment, not here.
    return (T)this.attributes.get(name);
  }
  public boolean verifySignature(PublicKey key) {
    try { Signature sig = Signature.getInstance("SHA1withRSA", new BouncyCastleProvider());
      sig.initVerify(key);
      // Verifies over the same payload bytes that were decoded into attributes, so a valid
      // signature covers the whole attribute map.
      sig.update(this.license.getLicense());
      return sig.verify(this.license.getSignature());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("License Server error 0000000B", e);
    }
  }

  public byte[] serialize()
  {
    ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
    ObjectOutputStream out; try { out = new ObjectOutputStream(byteOutputStream);
      // Writes the whole license object, payload and signature together, in the form fromStream
      // expects.
      out.writeObject(this.license);
      out.close();
    } catch (IOException e) {
      LOG.debug("License Server error 0000000U");
    }
    return byteOutputStream.toByteArray();
  }
}
