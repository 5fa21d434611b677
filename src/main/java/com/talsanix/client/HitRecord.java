package com.talsanix.client;

final class HitRecord {
	String key;
	long timestamp;
}
