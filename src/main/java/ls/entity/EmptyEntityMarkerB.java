package ls.entity;

/**
 * class with same set of fields as {@link EmptyEntityMarkerA} but with different name
 */
class EmptyEntityMarkerB {}
