package ru.prirelix.enu;

// Состояние зингайи в данный момент
public enum ZyngayaState {
    /**
     * Declaration order sets each constant's ordinal, so IDLE is 0.
     */
    IDLE,           // готова, ничего не делает
    CONNECTING,     // идет соединение с телефонной станцией
    CALLING,        // уже подключилась, идет процесс вызова
    SPEAKING,       // телефон снят, идет разговор

    DISCONNECTING   // идет отбой
}
