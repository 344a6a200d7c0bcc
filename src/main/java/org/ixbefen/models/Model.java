package org.ixbefen.models;

/**
 * Base class of the models.
 */
public class Model {
}
