package net.jalraro.eorder2.helper;

public class SalesPointLocationPinState {
}
