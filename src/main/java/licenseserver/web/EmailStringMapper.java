package licenseserver.web;

import ls.util.Transformer;
import ls.web.request.Email;

final class EmailStringMapper implements Transformer {

    private static final EmailStringMapper INSTANCE = new EmailStringMapper();

    private EmailStringMapper() {
    }

    @Override
    public Object apply(Object value) {
        return ((Email) value).getString();
    }

    public static Transformer getInstance() {
        return INSTANCE;
    }
}
