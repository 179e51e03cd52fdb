/*
 * Lets a list accept a listener for D-pad moves past its edges.
 */
package com.cytavel.tvcore.recyclerview.interfaces;

public interface IOverstepBorderInterface {
    void setOverstepBorderListener(OverstepBorderListener listener);
}
