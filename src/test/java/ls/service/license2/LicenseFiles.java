package ls.service.license2;

import com.talnolio.licensing.UserLicense;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Licence files in the format License2 reads, whose signature no key accepts.
 */
public final class LicenseFiles
{
  private LicenseFiles()
  {
  }

  public static File write(Map<String, Object> attributes) throws IOException, IllegalAccessException
  {
    ByteArrayOutputStream map = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(map))
    {
      out.writeObject(new HashMap<>(attributes));
    }
    UserLicense license = new UserLicense();
    FieldUtils.writeField(license, "license", map.toByteArray(), true);
    FieldUtils.writeField(license, "signature", new byte[128], true);
    File file = File.createTempFile("ls-test", ".lic");
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
    {
      out.writeObject(license);
    }
    return file;
  }
}
