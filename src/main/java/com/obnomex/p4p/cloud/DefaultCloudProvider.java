package com.obnomex.p4p.cloud;

/**
 * The publisher's own cloud: the synchronisation service of the app's server.
 */
public class DefaultCloudProvider {
}
