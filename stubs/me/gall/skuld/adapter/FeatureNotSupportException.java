// Stands in for the Skuld social sign-in and sharing service: thrown for a feature the platform lacks.
package me.gall.skuld.adapter;

public class FeatureNotSupportException extends Exception {
}
