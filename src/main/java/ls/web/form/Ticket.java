package ls.web.form;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ls.support.validation.Email;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Represents a problem description ticket form.
 */
public class Ticket {
	@Email
	private String email;

	private String message;

	private List<File> files;

	/**
	 * Default constructor.
	 */
	public Ticket() {
		// The message starts as a question template rather than empty.
		message = new StringBuilder()
		.append("Is this reproducible? What are the steps to reproduce?\n\n")
		.append("What is the expected behavior?\n\n")
		.append("What is the actual behavior?\n\n")
		.append("Any additional information that you find relevant.")
		.toString();
		// Starts as an empty list so getSelectedFiles can loop without a null check. After
		// setFiles(null), that loop throws NullPointerException.
		files = new ArrayList<File>();
	}

	/**
	 * Returns the selected files.
	 *
	 * @param attachmentPath the attachment path where all files exist.
	 * @return the selected files.
	 */
	public List<File> getSelectedFiles(File attachmentPath) {
		List<File> selectedFiles = new ArrayList<File>();

		for (File file : files) {
			// Null entries in the list are skipped.
			if (file == null) {
				continue;
			}

			// Only the last name part is kept and resolved under attachmentPath. For example,
			// "x/y/log.txt" becomes attachmentPath/log.txt. Files with the same name collapse to
			// the same path, and existence is not checked.
			File selectedFile = new File(attachmentPath, file.getName());

			selectedFiles.add(selectedFile);
		}

		return selectedFiles;
	}

	/**
	 * @return {@link #email}.
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param email {@link #email}.
	 */
	public void setEmail(String email) {
		// Blank input becomes null. There is no @NotBlank here, so the email is optional.
		this.email = StringUtils.trimToNull(email);
	}

	/**
	 * @return {@link #message}.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message {@link #message}.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return {@link #files}.
	 */
	public List<File> getFiles() {
		return files;
	}

	/**
	 * @param files {@link #files}.
	 */
	public void setFiles(List<File> files) {
		this.files = files;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return new ToStringBuilder(this)
		.append("email", email)
		.append("message", message)
		.append("files", files)
		.toString();
	}

}
