package ls.repository.model;

/**
 * An entity that can be referenced by its id, e.g. from an {@link Event}.
 */
public interface Identifiable {

    Long getId();
}
