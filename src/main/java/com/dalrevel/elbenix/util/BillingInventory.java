package com.dalrevel.elbenix.util;

/**
 * The purchases found by in-app billing. No billing is bound, so it holds nothing; MainActivity
 * only keeps a reference of this type.
 */
public class BillingInventory {
}
