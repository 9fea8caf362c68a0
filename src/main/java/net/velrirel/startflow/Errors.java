package net.velrirel.startflow;

final class Errors {
    private Errors() {
    }

    /** One line: the root cause's simple class name and message. */
    static String concise(Throwable error) {
        Throwable root = error;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root.getMessage();
        return root.getClass().getSimpleName()
                + (message == null ? "" : ": " + message.replaceAll("\\s+", " ").trim());
    }
}
