package ls.entity;

/**
 * class with same set of fields as {@link EmptyEntityMarkerB} but with different name
 */
class EmptyEntityMarkerA {}
