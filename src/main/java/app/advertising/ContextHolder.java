package app.advertising;

/**
 * Used to obtain {@link android.content.Context}
 */
public interface ContextHolder {
    /**
     * @return an instance of actual {@link android.content.Context}
     */
    Object getContext();
}
