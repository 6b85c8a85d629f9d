/*
 * Maps the MDG library's routing states one-to-one to app-level states.
 */
package app.client;

import com.obnefen.mdglib.MdgLib;

public enum RoutingState {
    routing_disconnected,
    routing_connected,
    routing_failed,
    routing_peer_not_available,
    routing_peer_not_paired;

    public static RoutingState fromMdgState(MdgLib.RoutingState routingState) {
        // There is no default branch. A value not listed falls through to the throw below, and
        // null throws NullPointerException from the switch.
        switch (routingState) {
            case mdg_routing_disconnected: return routing_disconnected;
            case mdg_routing_peer_not_paired: return routing_peer_not_paired;
            case mdg_routing_connected: return routing_connected;
            case mdg_routing_failed: return routing_failed;
            case mdg_routing_peer_not_available: return routing_peer_not_available;
        }
        throw new IllegalArgumentException("No enum value for id=" + routingState);
    }
}
