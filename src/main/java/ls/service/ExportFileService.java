/*
 * Turns export data into a signed zip. The entities are serialized to JSON, encoded as UTF-8 and
 * signed, then the JSON bytes and the signature are packed as two entries into a new temp file.
 * createSignedExport is public, so callers can get the signed bytes without the zip.
 */
package ls.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ls.entity.json.db.export.ExportEntities;
import ls.service.license.LicenseSigner;
import ls.support.SupportConstants;
import ls.util.JsonService;

import org.springframework.stereotype.Service;
import org.zeroturnaround.zip.ByteSource;
import org.zeroturnaround.zip.ZipEntrySource;
import org.zeroturnaround.zip.ZipUtil;

@Service
public class ExportFileService {
    private final JsonService serializer;

    public ExportFileService(JsonService serializer) {
        this.serializer = serializer;
    }

    /**
     * Any failure, checked or not, propagates unwrapped through rethrow. The temp file is returned
     * to the caller, and nothing here deletes it.
     */
    public File createExportFile(ExportEntities exportEntities) {
        try {
            SignedPayload signedExport = createSignedExport(exportEntities);

            File exportFile = File.createTempFile("zt-ls-export", ".zip");

            List<ZipEntrySource> entries = new ArrayList<>();
            entries.add(new ByteSource("ls-export.json", signedExport.json));
            entries.add(new ByteSource("ls-export.sig", signedExport.signature));

            ZipUtil.pack(entries.toArray(new ZipEntrySource[0]), exportFile);
            return exportFile;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Signs exactly the UTF-8 bytes that are written to ls-export.json, so the signature verifies
     * against that entry byte for byte.
     */
    public SignedPayload createSignedExport(ExportEntities exportEntities) {
        String data = serializer.toJsonNode(exportEntities).toString();
        byte[] dataBytes = data.getBytes(SupportConstants.UTF8_CHARSET);
        byte[] signature = LicenseSigner.sign(dataBytes);
        return new SignedPayload(dataBytes, signature);
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is. The
        // RuntimeException return type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
