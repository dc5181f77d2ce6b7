/*
 * Stand-in for a vendor framework's Ethernet manager, which neither Android nor any registry
 * has. CommonDef only casts to it and looks its methods up by reflection, so it is empty.
 */
package android.net.ethernet;

public class EthernetManager {
}
