package com.prilania.manager;

/**
 * KMManager Interface
 */
public interface IKMManager {
}
