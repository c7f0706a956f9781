/*
 * Empty package-private class declaring no fields, methods or behaviour.
 */
package ls.service;

class ServiceMarker {

}
