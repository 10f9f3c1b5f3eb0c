-- Pigeons schema (MariaDB). servers/start.sh loads it into the database `pigeons`; reloading keeps the data.

CREATE TABLE IF NOT EXISTS notify_message (
    id               VARCHAR(64)  NOT NULL PRIMARY KEY,
    mq_msg_id        VARCHAR(128),
    request_id       VARCHAR(128),
    topic            VARCHAR(255) NOT NULL,
    receiver_address VARCHAR(512),
    receiver_param   MEDIUMBLOB,
    callback_address VARCHAR(512),
    deliver_type     INT,
    keyword          VARCHAR(255),
    tags             VARCHAR(255),
    error_reason     VARCHAR(512),
    client_type      VARCHAR(32),
    client_ip        VARCHAR(64),
    group_name       VARCHAR(255),
    retry            TINYINT(1),
    source_platform  VARCHAR(128),
    status           INT,
    handle_type      INT,
    send_num         INT,
    create_at        BIGINT,
    update_at        BIGINT,
    last_send_at     BIGINT,
    KEY idx_notify_message_topic (topic),
    KEY idx_notify_message_keyword (keyword),
    KEY idx_notify_message_create_at (create_at)
);

CREATE TABLE IF NOT EXISTS message_relation (
    id           BIGINT AUTO_INCREMENT PRIMARY KEY,
    msg_id       VARCHAR(64)  NOT NULL,
    mq_msg_id    VARCHAR(128) NOT NULL,
    order_seq    INT,
    handle_type  INT,
    error_reason VARCHAR(512),
    create_at    DATETIME,
    KEY idx_message_relation_msg_id (msg_id),
    KEY idx_message_relation_mq_msg_id (mq_msg_id)
);

-- monitor: 1 monitored (sampled every minute by the topic monitor), 0 not
CREATE TABLE IF NOT EXISTS message_topic (
    id        BIGINT AUTO_INCREMENT PRIMARY KEY,
    name      VARCHAR(255) NOT NULL UNIQUE,
    create_at BIGINT,
    monitor   INT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS message_config (
    id           BIGINT AUTO_INCREMENT PRIMARY KEY,
    group_name   VARCHAR(128) NOT NULL,
    config_key   VARCHAR(255) NOT NULL,
    config_value VARCHAR(1024),
    status       INT
);

CREATE TABLE IF NOT EXISTS rocket_mq_info (
    id             INT AUTO_INCREMENT PRIMARY KEY,
    name           VARCHAR(128) NOT NULL UNIQUE,
    name_zh        VARCHAR(255),
    description    VARCHAR(512),
    address        VARCHAR(512),
    broker_name    VARCHAR(512),
    master_address VARCHAR(512),
    slave_address  VARCHAR(512),
    structure      VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS rocket_mq_client (
    id           BIGINT AUTO_INCREMENT PRIMARY KEY,
    client_group VARCHAR(255),
    client_type  VARCHAR(32),
    rocket_name  VARCHAR(128),
    rocket_id    VARCHAR(32),
    is_del       INT
);

CREATE TABLE IF NOT EXISTS rocket_mq_relation (
    id             INT AUTO_INCREMENT PRIMARY KEY,
    consumer_group VARCHAR(255),
    producer_group VARCHAR(255),
    topic          VARCHAR(255),
    rocket_mq_id   INT,
    rocket_mq_name VARCHAR(128)
);
