/*
 * Reports a JSON database export through both track and identify. It signs the export through
 * ExportFileService and sends the export id, the time, the Base64 signature and the size.
 */
package ls.entity.reporting;

import java.util.LinkedHashMap;
import java.util.Map;

import ls.entity.json.db.export.ExportEntities;
import ls.service.ExportFileService;
import ls.service.SignedPayload;

import org.apache.commons.codec.binary.Base64;

public class DbExportEvent extends AbstractStatsEvent {

	private final Map<String, Object> map;

	public DbExportEvent(Map<String, Object> map, ExportEntities entities, ExportFileService exportFileService) {
		super(map);
		// Signing runs here in the constructor, so building the event costs a full signed export,
		// and entities.generalData must be set.
		this.map = getExportProperties(entities, exportFileService);
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> props = super.calculateProperties();
		// Export keys are added after the stats map, so they replace any stats key of the same
		// name.
		props.putAll(map);
		return props;
	}

	private Map<String, Object> getExportProperties(ExportEntities entities, ExportFileService exportFileService) {
		SignedPayload signedPayload = exportFileService.createSignedExport(entities);
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("Export.Id", entities.generalData.exportId);
		map.put("Export.Time", toMixpanelTimestamp(entities.generalData.exportTime));
		map.put("Export.Signature", Base64.encodeBase64String(signedPayload.signature));
		// Integer division rounds down: a 2047-byte payload reports 1, and anything under 1024
		// bytes reports 0.
		map.put("Export.Size-Kb", signedPayload.json.length / 1024);
		return map;
	}

	@Override
	public String getName() {
		return "JSON Export";
	}

	@Override
	public ReportingType getReportingType() {
		return ReportingType.ALL_METHODS;
	}
}
