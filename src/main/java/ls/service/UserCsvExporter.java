/*
 * Builds a CSV of users with one header row, then one row per user. Each row holds email, name,
 * the products from the user's leases, per-product team group, time saved, last active date,
 * blocked flag, last IP and per-product offline-until date. The three flags choose the products in
 * the fixed order JRebel, XRebel, JRebel for Android. That list drives the per-product columns in
 * both the header and each row, so the header and row loops must add cells in the same order.
 * fileName gives a date-stamped name for the download.
 */
package ls.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ls.entity.RebelUserDto;
import ls.repository.model.Product;
import ls.util.DateFormats;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class UserCsvExporter {

	public String exportCsv(List<RebelUserDto> users, boolean isJRebelActive, boolean isXRebelActive, boolean isJRebelForAndroidActive) {
		StringBuilder csv = new StringBuilder();
		List<Product> selectedProducts = selectedProducts(isJRebelActive, isXRebelActive, isJRebelForAndroidActive);

		csv.append(csvHeader(selectedProducts)).append("\n");

		// escapeCsv quotes values that contain commas, quotes or line breaks, so a name such as
		// Smith, J becomes one quoted cell. The joined product list, time saved, date and boolean
		// cells are added without escaping.
		for (RebelUserDto user : users) {
			List<String> csvCells = new ArrayList<>();
			csvCells.add(StringEscapeUtils.escapeCsv(user.email));
			csvCells.add(StringEscapeUtils.escapeCsv(user.name));
			// Products are joined with semicolons so that the whole list stays in one
			// comma-separated cell.
			csvCells.add(StringUtils.join(productNames(user.leases), ";"));
			for (Product product : selectedProducts) {
				csvCells.add(StringEscapeUtils.escapeCsv(groupFor(product, user.leases)));
			}

			csvCells.add(user.getFormattedTimeSaved());
			csvCells.add(lastActiveText(user));
			csvCells.add(String.valueOf(user.isBlocked));
			csvCells.add(StringEscapeUtils.escapeCsv(user.ip));

			for (Product product : selectedProducts) {
				csvCells.add(offlineUntil(product, user.leases));
			}

			csv.append(StringUtils.join(csvCells, ",")).append("\n");
		}

		return csv.toString();
	}

	private String csvHeader(List<Product> selectedProducts) {
		List<String> csvHeaderCells = new ArrayList<>(12);

		Collections.addAll(csvHeaderCells, "User", "OS username", "Products");

		for (Product product : selectedProducts) {
			csvHeaderCells.add(productLabel(product) + " team");
		}
		Collections.addAll(csvHeaderCells, "JRebel time saved 30 days", "Last active time", "Blocked", "Last IP");
		for (Product product : selectedProducts) {
			csvHeaderCells.add("Offline until " + productLabel(product));
		}
		return StringUtils.join(csvHeaderCells, ",");
	}

	private String productLabel(Product product) {
		return product.getProductName();
	}

	private List<Product> selectedProducts(boolean isJRebelActive, boolean isXRebelActive, boolean isJRebelForAndroidActive) {
		List<Product> selectedProducts = new ArrayList<>();
		if (isJRebelActive) selectedProducts.add(Product.JRebel);
		if (isXRebelActive) selectedProducts.add(Product.XRebel);
		if (isJRebelForAndroidActive) selectedProducts.add(Product.JRebelForAndroid);
		return selectedProducts;
	}

	private String formatDate(Date date) {
		return DateFormats.formatIsoDate(date);
	}

	private String lastActiveText(RebelUserDto activeUser) {
		// trimToEmpty turns a null formatted date into an empty cell instead of the text null.
		String lastActiveAt = formatDate(activeUser.getLastActiveLease().lastActiveAt);
		return StringUtils.trimToEmpty(lastActiveAt);
	}

	/**
	 * Only the first lease for the product counts. The cell is empty when that lease is not
	 * offline or when the user has no lease for the product.
	 */
	private String offlineUntil(Product product, List<RebelUserDto.LeaseInfo> leases) {
		for (RebelUserDto.LeaseInfo leaseInfo : leases) {
			if (leaseInfo.product != product) continue;
			return leaseInfo.isOffline
					? formatDate(leaseInfo.expireTime)
					: "";
		}
		return "";
	}

	/**
	 * Returns the group of the first lease matching the product, or an empty cell when there is
	 * none.
	 */
	private String groupFor(Product product, List<RebelUserDto.LeaseInfo> leases) {
		for (RebelUserDto.LeaseInfo leaseInfo : leases) {
			if (leaseInfo.product == product) {
				return leaseInfo.group;
			}
		}
		return "";
	}

	/**
	 * The LinkedHashSet drops repeated product names but keeps first-seen order, so three leases
	 * over two products give two names.
	 */
	private List<String> productNames(List<RebelUserDto.LeaseInfo> leases) {
		Set<String> products = new LinkedHashSet<>();
		for (RebelUserDto.LeaseInfo lease : leases) {
			products.add(lease.product.getProductName());
		}
		return new ArrayList<>(products);
	}

	/**
	 * Uses the same ISO date formatter as the date cells, applied to the current date.
	 */
	public String fileName() {
		return String.format("ls-users-%s.csv", formatDate(new Date()));
	}
}
