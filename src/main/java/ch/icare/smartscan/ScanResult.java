package ch.icare.smartscan;

/**
 * A decoded code: its text and the decode-mode bit of its format.
 */
public class ScanResult {
    private final String text;
    private final int codeId;

    public ScanResult(String text, int codeId) {
        this.text = text;
        this.codeId = codeId;
    }

    public String getText() {
        return text;
    }

    public int getCodeId() {
        return codeId;
    }
}
