package com.talsanix.client.entities;

public enum SDK_STATE {
	ACTIVE, DEACTIVATED, PAUSED
}
